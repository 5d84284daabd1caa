package me.pqpo.smartcropperlib;

public final class R {
  public static final class attr {
    public static final int civAutoScanEnable=0x7f030085;
    public static final int civGuideLineColor=0x7f030086;
    public static final int civGuideLineWidth=0x7f030087;
    public static final int civLineColor=0x7f030088;
    public static final int civLineWidth=0x7f030089;
    public static final int civMagnifierCrossColor=0x7f03008a;
    public static final int civMaskAlpha=0x7f03008b;
    public static final int civPointColor=0x7f03008c;
    public static final int civPointFillAlpha=0x7f03008d;
    public static final int civPointFillColor=0x7f03008e;
    public static final int civPointWidth=0x7f03008f;
    public static final int civShowEdgeMidPoint=0x7f030090;
    public static final int civShowGuideLine=0x7f030091;
    public static final int civShowMagnifier=0x7f030092;
  }
  public static final class string {
    public static final int app_name=0x7f0f004d;
  }
  public static final class styleable {
    public static final int[] CropImageView={
      0x7f030085, 0x7f030086, 0x7f030087, 0x7f030088,
      0x7f030089, 0x7f03008a, 0x7f03008b, 0x7f03008c,
      0x7f03008d, 0x7f03008e, 0x7f03008f, 0x7f030090,
      0x7f030091, 0x7f030092, 0x7f0300cb, 0x7f0300cc,
      0x7f0300cd, 0x7f0300ce, 0x7f0300cf, 0x7f0300d1
    };
    public static final int CropImageView_civAutoScanEnable=0;
    public static final int CropImageView_civGuideLineColor=1;
    public static final int CropImageView_civGuideLineWidth=2;
    public static final int CropImageView_civLineColor=3;
    public static final int CropImageView_civLineWidth=4;
    public static final int CropImageView_civMagnifierCrossColor=5;
    public static final int CropImageView_civMaskAlpha=6;
    public static final int CropImageView_civPointColor=7;
    public static final int CropImageView_civPointFillAlpha=8;
    public static final int CropImageView_civPointFillColor=9;
    public static final int CropImageView_civPointWidth=10;
    public static final int CropImageView_civShowEdgeMidPoint=11;
    public static final int CropImageView_civShowGuideLine=12;
    public static final int CropImageView_civShowMagnifier=13;
    public static final int CropImageView_cropBorderColor=14;
    public static final int CropImageView_cropBorderWidth=15;
    public static final int CropImageView_cropFocusHeight=16;
    public static final int CropImageView_cropFocusWidth=17;
    public static final int CropImageView_cropMaskColor=18;
    public static final int CropImageView_cropStyle=19;
  }
}
