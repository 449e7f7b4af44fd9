/*
 * Turns tip configuration entries into drawable items by matching each entry's renderDetails
 * constant and casting the entry to the config class for that render type. Every item it creates
 * shares the same sprite and font resource providers passed to the constructor. Outlined news
 * items all share one NewsItemFetcher, created on first need and kept for later calls. A null
 * entry, or a render type with no matching branch, yields null, which DrawableGameTip keeps as an
 * empty slot.
 */
package com.allabex.game.runetek5.graphics.loginscreen

import com.allabex.game.runetek5.config.gametip.ITipDetails
import com.allabex.game.runetek5.config.gametip.TipRenderDetails
import com.allabex.game.runetek5.config.gametip.component.AnchoredTextMeta
import com.allabex.game.runetek5.config.gametip.component.AnimatedLoadingBarElement
import com.allabex.game.runetek5.config.gametip.component.ColorLoadingBarElement
import com.allabex.game.runetek5.config.gametip.component.MultiSpriteLoadingBarElement
import com.allabex.game.runetek5.config.gametip.component.OutlinedNewsItem
import com.allabex.game.runetek5.config.gametip.component.RotatableSpritePositioning
import com.allabex.game.runetek5.config.gametip.component.SpriteLoadingBarElement
import com.allabex.game.runetek5.config.gametip.component.SpritePositioning
import com.allabex.game.runetek5.config.gametip.component.TipsBackground
import com.allabex.game.runetek5.config.gametip.component.TipsSprite
import com.allabex.game.runetek5.graphics.loginscreen.component.AnchoredText
import com.allabex.game.runetek5.graphics.loginscreen.component.AnimatedLoadingBar
import com.allabex.game.runetek5.graphics.loginscreen.component.DrawableNewsItem
import com.allabex.game.runetek5.graphics.loginscreen.component.LoadingBar
import com.allabex.game.runetek5.graphics.loginscreen.component.LoginBackgroundSprite
import com.allabex.game.runetek5.graphics.loginscreen.component.NewsItemBackground
import com.allabex.game.runetek5.graphics.loginscreen.component.NewsSprite
import com.allabex.game.runetek5.graphics.loginscreen.component.RotatedNewsSprite
import com.allabex.game.runetek5.graphics.loginscreen.component.SolidLoadingBar
import com.allabex.game.runetek5.graphics.loginscreen.component.SpriteLoadingBar
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.network.newsitem.NewsItemFetcher

class GameTipsLoader(@JvmField val spriteResource: Js5ResourceProvider, @JvmField val fontResource: Js5ResourceProvider) {
    @JvmField
    var newsitemFetcher: NewsItemFetcher? = null

    /**
     * Compares by reference against the TipRenderDetails constants. If an entry's class does not
     * match its render type, the cast throws a ClassCastException.
     */
    fun fromDetails(tipDetails: ITipDetails?): DrawableItem? {
        if (tipDetails == null) {
            return null
        }
        val details = tipDetails.renderDetails
        if (details === TipRenderDetails.BACKGROUND) {
            return NewsItemBackground(tipDetails as TipsBackground)
        }
        if (details === TipRenderDetails.OUTLINED) {
            // Only this branch needs the fetcher, so a loader that builds no outlined items never
            // creates one.
            return DrawableNewsItem(getNewsitemFetcher(), tipDetails as OutlinedNewsItem)
        }
        if (details === TipRenderDetails.SPRITE) {
            return NewsSprite(spriteResource, tipDetails as SpritePositioning)
        }
        if (details === TipRenderDetails.ROTATED_SPRITE) {
            return RotatedNewsSprite(spriteResource, tipDetails as RotatableSpritePositioning)
        }
        if (details === TipRenderDetails.COLOR_LOADING_BAR) {
            return SolidLoadingBar(spriteResource, fontResource, tipDetails as ColorLoadingBarElement)
        }
        if (details === TipRenderDetails.SPRITE_LOADING_BAR) {
            return SpriteLoadingBar(spriteResource, fontResource, tipDetails as SpriteLoadingBarElement)
        }
        if (details === TipRenderDetails.MULTI_SPRITE_LOADING_BAR) {
            // The multi-sprite bar config maps to the LoadingBar component.
            return LoadingBar(spriteResource, fontResource, tipDetails as MultiSpriteLoadingBarElement)
        }
        if (details === TipRenderDetails.ANCHORED_TEXT) {
            return AnchoredText(spriteResource, fontResource, tipDetails as AnchoredTextMeta)
        }
        if (details === TipRenderDetails.TIPS_SPRITE) {
            return LoginBackgroundSprite(spriteResource, tipDetails as TipsSprite)
        }
        // The final branch falls back to null for any render type not listed above.
        return if (details === TipRenderDetails.ANIMATED_LOADING_BAR) {
            AnimatedLoadingBar(spriteResource, fontResource, tipDetails as AnimatedLoadingBarElement)
        } else null
    }

    /**
     * Lazy and unsynchronized; it creates one fetcher per loader on first call.
     */
    private fun getNewsitemFetcher(): NewsItemFetcher {
        if (newsitemFetcher == null) {
            newsitemFetcher = NewsItemFetcher()
        }
        return newsitemFetcher!!
    }
}
