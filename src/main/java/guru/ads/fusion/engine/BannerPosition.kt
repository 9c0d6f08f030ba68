/*
 * Enumerates the four edges a banner can be positioned against.
 */
package guru.ads.fusion.engine

enum class BannerPosition {
    top,bottom,start,end
}
