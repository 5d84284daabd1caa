// Stand-in for the NingSignature app-signature check (cc.prirelia.ningsignature, not available): the genuine signing certificate is held by no file here, so the check stays in force and refuses.
package cc.prirelia.ningsignature;

public class NingSignature {

    /**
     * True only when the running APK is signed with the genuine certificate. Without that
     * certificate to compare against, no signature can match.
     */
    public static boolean checkSignature() {
        return false;
    }
}
