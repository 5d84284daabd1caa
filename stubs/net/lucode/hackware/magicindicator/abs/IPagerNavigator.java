// Stand-in for MagicIndicator's IPagerNavigator (net.lucode.hackware.magicindicator, MIT, JitPack only): the navigator a MagicIndicator shows.
package net.lucode.hackware.magicindicator.abs;

public interface IPagerNavigator {

    void onPageSelected(int position);

    /**
     * Called when the navigator is added to a MagicIndicator.
     */
    void onAttachToMagicIndicator();
}
