// Stand-in for MagicIndicator's IPagerIndicator (net.lucode.hackware.magicindicator, MIT, JitPack only): the mark under the selected tab.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

public interface IPagerIndicator {

    void onPageSelected(int position);
}
