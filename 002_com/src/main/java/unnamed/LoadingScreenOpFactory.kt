/*
 * Turns tip configuration entries into drawable loading-screen items. fromDetails compares the
 * entry's renderDetails with a set of TipRenderDetails constants and builds the matching drawable.
 * It casts the entry to the configuration type that drawable takes and passes it the sprite
 * resource, the font resource, or both, as given at construction. One NewsItemFetcher is created
 * lazily and shared by every News item this factory builds. A null entry or an unmatched render
 * kind yields null, so callers must handle a null drawable.
 */
package unnamed

import com.allabex.game.runetek5.TipRenderDetails
import com.allabex.game.runetek5.client.loading.screen.op.News
import com.allabex.game.runetek5.client.loading.screen.op.Text
import com.allabex.game.runetek5.client.loading.screen.op.instance.BackgroundImageInstance
import com.allabex.game.runetek5.client.loading.screen.op.instance.TextInstance
import com.allabex.game.runetek5.config.gametip.ITipDetails
import com.allabex.game.runetek5.config.gametip.component.AnimatedLoadingBarElement
import com.allabex.game.runetek5.config.gametip.component.ColorLoadingBarElement
import com.allabex.game.runetek5.config.gametip.component.SpriteLoadingBarElement
import com.allabex.game.runetek5.config.gametip.component.MultiSpriteLoadingBarElement
import com.allabex.game.runetek5.config.gametip.component.OutlinedNewsItem
import com.allabex.game.runetek5.config.gametip.component.RotatableSpritePositioning
import com.allabex.game.runetek5.config.gametip.component.SpritePositioning
import com.allabex.game.runetek5.graphics.loginscreen.DrawableItem
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.load.ClearScreen
import com.allabex.game.runetek5.load.LoadingScreenClearConfig
import com.allabex.game.runetek5.network.newsitem.NewsItemFetcher
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!mia")
public class LoadingScreenOpFactory(
    @OriginalArg(0) spriteResource: Js5ResourceProvider?,
    @OriginalArg(1) fontResource: Js5ResourceProvider?
) {
    /**
     * Stays null until the first news entry is built; after that, the same fetcher is handed to
     * every later News item.
     */
    @OriginalMember(owner = "client!mia", name = "c", descriptor = "Lclient!eaa;")
    private var newsitemFetcher: NewsItemFetcher? = null

    @OriginalMember(owner = "client!mia", name = "g", descriptor = "Lclient!in;")
    private val spriteResource: Js5ResourceProvider? = spriteResource

    @OriginalMember(owner = "client!mia", name = "k", descriptor = "Lclient!in;")
    private val fontResource: Js5ResourceProvider? = fontResource

    @OriginalMember(owner = "client!mia", name = "a", descriptor = "(I)Lclient!eaa;")
    private fun getNewsitemFetcher(): NewsItemFetcher? {
        if (newsitemFetcher == null) {
            newsitemFetcher = NewsItemFetcher()
        }
        return newsitemFetcher
    }

    @OriginalMember(owner = "client!mia", name = "a", descriptor = "(ZLclient!af;)Lclient!aaa;")
    public fun fromDetails(@OriginalArg(1) loadingScreenOpInstance: ITipDetails?): DrawableItem? {
        if (loadingScreenOpInstance == null) {
            return null
        }
        val renderDetails = loadingScreenOpInstance.renderDetails
        // The branches are checked in order and the first equal constant wins; entries are matched
        // only by their render kind, never by their class.
        if (TipRenderDetails.aClass6_11 == renderDetails) {
            return ClearScreen(loadingScreenOpInstance as LoadingScreenClearConfig?)
        } else if (TipRenderDetails.aClass6_4 == renderDetails) {
            // Only News uses the lazily created fetcher, so building other kinds never creates
            // one.
            return News(getNewsitemFetcher(), loadingScreenOpInstance as OutlinedNewsItem?)
        } else if (renderDetails == TipRenderDetails.aClass6_10) {
            return NewsSprite(spriteResource, loadingScreenOpInstance as SpritePositioning?)
        } else if (renderDetails == TipRenderDetails.aClass6_5) {
            return RotatingImage(spriteResource, loadingScreenOpInstance as RotatableSpritePositioning?)
        } else if (renderDetails == TipRenderDetails.aClass6_12) {
            // The loading-bar kinds and Text receive both resources; the sprite-only kinds receive
            // just spriteResource.
            return SolidLoadingBar(spriteResource, fontResource, loadingScreenOpInstance as ColorLoadingBarElement?)
        } else if (renderDetails == TipRenderDetails.aClass6_2) {
            return SpriteLoadingBar(spriteResource, fontResource, loadingScreenOpInstance as SpriteLoadingBarElement?)
        } else if (renderDetails == TipRenderDetails.OPPLAYER5) {
            // The multi-sprite bar receives fontResource as its second resource, and LoadingBar
            // reads its six sprites through it.
            return LoadingBar(spriteResource, fontResource, loadingScreenOpInstance as MultiSpriteLoadingBarElement?)
        } else if (renderDetails == TipRenderDetails.aClass6_7) {
            return Text(spriteResource, fontResource, loadingScreenOpInstance as TextInstance?)
        } else if (TipRenderDetails.aClass6_6 == renderDetails) {
            return LoginBackgroundSprite(spriteResource, loadingScreenOpInstance as BackgroundImageInstance?)
        } else if (TipRenderDetails.aClass6_9 == renderDetails) {
            return AnimatedProgressBar(spriteResource, fontResource, loadingScreenOpInstance as AnimatedLoadingBarElement?)
        }
        // Reached for any render kind not listed above; no drawable is made for it.
        return null
    }
}
