package guru.ads.fusion.core

/**
 * An action one ad platform asks the others to take (GuruAdsSdk.processCrossAction).
 */
interface AdsCrossAction
