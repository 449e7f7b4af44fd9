/*
 * Builds the fixed list of plugin registrations that come compiled into the client. The private
 * helper `everyone()` wraps each feature object and its `DESCRIPTOR` through `builtIn`. That
 * helper pairs the two into a `PluginRegistration` and attaches an icon read from a resource named
 * after the descriptor id. `all()` is the public entry point: it takes that array and may append
 * one extra registration depending on `ClientFeatures.DEV_COMMANDS`. Nothing is cached, so every
 * call rebuilds every registration and reads every icon again.
 */
package com.allabex.game.runetek5.plugin

import com.allabex.game.runetek5.client.features.Agility
import com.allabex.game.runetek5.client.features.AnimationSmoothing
import com.allabex.game.runetek5.client.features.AntiDrag
import com.allabex.game.runetek5.client.features.AttackStyles
import com.allabex.game.runetek5.client.features.BankOrganizer
import com.allabex.game.runetek5.client.features.BarrowsBrothers
import com.allabex.game.runetek5.client.features.Boosts
import com.allabex.game.runetek5.client.features.BotNavEditor
import com.allabex.game.runetek5.client.features.Cannon
import com.allabex.game.runetek5.client.features.ChatCommands
import com.allabex.game.runetek5.client.features.ChatFilter
import com.allabex.game.runetek5.client.features.ChatHistory
import com.allabex.game.runetek5.client.features.ChatNotifications
import com.allabex.game.runetek5.client.features.ClientFeatures
import com.allabex.game.runetek5.client.features.CombatLevel
import com.allabex.game.runetek5.client.features.Cooking
import com.allabex.game.runetek5.client.features.CustomCursor
import com.allabex.game.runetek5.client.features.DeathIndicator
import com.allabex.game.runetek5.client.features.DiscordPresence
import com.allabex.game.runetek5.client.features.Emojis
import com.allabex.game.runetek5.client.features.EntityHider
import com.allabex.game.runetek5.client.features.Examine
import com.allabex.game.runetek5.client.features.FairyRings
import com.allabex.game.runetek5.client.features.Fishing
import com.allabex.game.runetek5.client.features.FriendNotes
import com.allabex.game.runetek5.client.features.GrandExchange
import com.allabex.game.runetek5.client.features.GroundItems
import com.allabex.game.runetek5.client.features.GroundTiles
import com.allabex.game.runetek5.client.features.Hiscore
import com.allabex.game.runetek5.client.features.Hunter
import com.allabex.game.runetek5.client.features.IdleNotifier
import com.allabex.game.runetek5.client.features.Implings
import com.allabex.game.runetek5.client.features.InteractHighlight
import com.allabex.game.runetek5.client.features.InventoryGrid
import com.allabex.game.runetek5.client.features.InventoryTags
import com.allabex.game.runetek5.client.features.InventoryValue
import com.allabex.game.runetek5.client.features.ItemCharges
import com.allabex.game.runetek5.client.features.ItemIdentification
import com.allabex.game.runetek5.client.features.ItemStats
import com.allabex.game.runetek5.client.features.KeyRemapping
import com.allabex.game.runetek5.client.features.LootTracker
import com.allabex.game.runetek5.client.features.MenuEntrySwapper
import com.allabex.game.runetek5.client.features.Metronome
import com.allabex.game.runetek5.client.features.Mining
import com.allabex.game.runetek5.client.features.MouseTooltips
import com.allabex.game.runetek5.client.features.NpcAggression
import com.allabex.game.runetek5.client.features.NpcIndicators
import com.allabex.game.runetek5.client.features.ObjectIndicators
import com.allabex.game.runetek5.client.features.OpponentInfo
import com.allabex.game.runetek5.client.features.OverlaySettings
import com.allabex.game.runetek5.client.features.PlayerIndicators
import com.allabex.game.runetek5.client.features.Poison
import com.allabex.game.runetek5.client.features.Prayer
import com.allabex.game.runetek5.client.features.PriceTooltips
import com.allabex.game.runetek5.client.features.RegenMeter
import com.allabex.game.runetek5.client.features.ReportButton
import com.allabex.game.runetek5.client.features.RunEnergy
import com.allabex.game.runetek5.client.features.ScreenMarkers
import com.allabex.game.runetek5.client.features.Screenshot
import com.allabex.game.runetek5.client.features.ShortestPath
import com.allabex.game.runetek5.client.features.Slayer
import com.allabex.game.runetek5.client.features.Smelting
import com.allabex.game.runetek5.client.features.SpecialCounter
import com.allabex.game.runetek5.client.features.StatusBars
import com.allabex.game.runetek5.client.features.TileIndicators
import com.allabex.game.runetek5.client.features.TimeTracking
import com.allabex.game.runetek5.client.features.TimersAndBuffs
import com.allabex.game.runetek5.client.features.VirtualLevels
import com.allabex.game.runetek5.client.features.Woodcutting
import com.allabex.game.runetek5.client.features.XpDrops
import com.allabex.game.runetek5.client.features.XpGlobes
import com.allabex.game.runetek5.client.features.XpTracker
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginDescriptor

import lang.readResource

/**
 * Holds no state; both the arrays and the registrations are created fresh inside each call, so two
 * calls to `all()` return distinct registration objects with separately decoded icons.
 */
object BuiltinPlugins {
    /**
     * The compiled-in plugins the client ships with.
     */
    @JvmStatic
    fun all(): Array<PluginRegistration?> {
        // Built first and reused in both branches, so the shared list and its order are the same
        // whether or not the dev flag is set.
        val everyone: Array<PluginRegistration?> = everyone()
        // The bot navigation editor is only registered when dev commands are enabled.
        return if (ClientFeatures.DEV_COMMANDS)
            // `Array.plus` with a single element copies the array into a new one, one slot longer,
            // with the element at the end. For example, the 70 shared entries become 71, with
            // `BotNavEditor` at index 70. The array type allows nulls, but `builtIn` returns a
            // non-null registration, so every slot here is filled.
            everyone + builtIn(BotNavEditor.DESCRIPTOR, BotNavEditor)
        else everyone
    }

    /**
     * Returns a new array on each call. Its order follows the source order below, and nothing here
     * sorts or removes duplicates. Listing the same feature twice would produce two registrations
     * with the same descriptor id.
     */
    private fun everyone(): Array<PluginRegistration?> {
        // Each entry passes the feature's own `DESCRIPTOR` alongside the object itself. Adding a
        // feature means adding a line here, and also providing an icon resource named after its
        // id, as `builtIn` expects. Entries added here appear in every build, unlike the dev-only
        // entry appended in `all()`.
        return arrayOf(
            builtIn(XpDrops.DESCRIPTOR, XpDrops),
            builtIn(IdleNotifier.DESCRIPTOR, IdleNotifier),
            builtIn(MenuEntrySwapper.DESCRIPTOR, MenuEntrySwapper),
            builtIn(InventoryValue.DESCRIPTOR, InventoryValue),
            builtIn(GroundTiles.DESCRIPTOR, GroundTiles),
            builtIn(NpcIndicators.DESCRIPTOR, NpcIndicators),
            builtIn(DiscordPresence.DESCRIPTOR, DiscordPresence),
            builtIn(GroundItems.DESCRIPTOR, GroundItems),
            builtIn(LootTracker.DESCRIPTOR, LootTracker),
            builtIn(ObjectIndicators.DESCRIPTOR, ObjectIndicators),
            builtIn(XpTracker.DESCRIPTOR, XpTracker),
            builtIn(OpponentInfo.DESCRIPTOR, OpponentInfo),
            builtIn(Boosts.DESCRIPTOR, Boosts),
            builtIn(OverlaySettings.DESCRIPTOR, OverlaySettings),
            builtIn(BankOrganizer.DESCRIPTOR, BankOrganizer),
            builtIn(StatusBars.DESCRIPTOR, StatusBars),
            builtIn(TimersAndBuffs.DESCRIPTOR, TimersAndBuffs),
            builtIn(TileIndicators.DESCRIPTOR, TileIndicators),
            builtIn(XpGlobes.DESCRIPTOR, XpGlobes),
            builtIn(BarrowsBrothers.DESCRIPTOR, BarrowsBrothers),
            builtIn(AttackStyles.DESCRIPTOR, AttackStyles),
            builtIn(Cannon.DESCRIPTOR, Cannon),
            builtIn(AntiDrag.DESCRIPTOR, AntiDrag),
            builtIn(Emojis.DESCRIPTOR, Emojis),
            builtIn(MouseTooltips.DESCRIPTOR, MouseTooltips),
            builtIn(KeyRemapping.DESCRIPTOR, KeyRemapping),
            builtIn(CustomCursor.DESCRIPTOR, CustomCursor),
            builtIn(ItemStats.DESCRIPTOR, ItemStats),
            builtIn(Woodcutting.DESCRIPTOR, Woodcutting),
            builtIn(Mining.DESCRIPTOR, Mining),
            builtIn(ReportButton.DESCRIPTOR, ReportButton),
            builtIn(PlayerIndicators.DESCRIPTOR, PlayerIndicators),
            builtIn(SpecialCounter.DESCRIPTOR, SpecialCounter),
            builtIn(RegenMeter.DESCRIPTOR, RegenMeter),
            builtIn(RunEnergy.DESCRIPTOR, RunEnergy),
            builtIn(Poison.DESCRIPTOR, Poison),
            builtIn(Fishing.DESCRIPTOR, Fishing),
            builtIn(Agility.DESCRIPTOR, Agility),
            builtIn(Slayer.DESCRIPTOR, Slayer),
            builtIn(ItemCharges.DESCRIPTOR, ItemCharges),
            builtIn(ItemIdentification.DESCRIPTOR, ItemIdentification),
            builtIn(ChatNotifications.DESCRIPTOR, ChatNotifications),
            builtIn(ChatFilter.DESCRIPTOR, ChatFilter),
            builtIn(ChatHistory.DESCRIPTOR, ChatHistory),
            builtIn(CombatLevel.DESCRIPTOR, CombatLevel),
            builtIn(VirtualLevels.DESCRIPTOR, VirtualLevels),
            builtIn(Metronome.DESCRIPTOR, Metronome),
            builtIn(DeathIndicator.DESCRIPTOR, DeathIndicator),
            builtIn(NpcAggression.DESCRIPTOR, NpcAggression),
            builtIn(Hunter.DESCRIPTOR, Hunter),
            builtIn(Implings.DESCRIPTOR, Implings),
            builtIn(Cooking.DESCRIPTOR, Cooking),
            builtIn(Smelting.DESCRIPTOR, Smelting),
            builtIn(Prayer.DESCRIPTOR, Prayer),
            builtIn(InventoryTags.DESCRIPTOR, InventoryTags),
            builtIn(InventoryGrid.DESCRIPTOR, InventoryGrid),
            builtIn(Examine.DESCRIPTOR, Examine),
            builtIn(EntityHider.DESCRIPTOR, EntityHider),
            builtIn(AnimationSmoothing.DESCRIPTOR, AnimationSmoothing),
            builtIn(Screenshot.DESCRIPTOR, Screenshot),
            builtIn(GrandExchange.DESCRIPTOR, GrandExchange),
            builtIn(TimeTracking.DESCRIPTOR, TimeTracking),
            builtIn(ScreenMarkers.DESCRIPTOR, ScreenMarkers),
            builtIn(Hiscore.DESCRIPTOR, Hiscore),
            builtIn(FriendNotes.DESCRIPTOR, FriendNotes),
            builtIn(InteractHighlight.DESCRIPTOR, InteractHighlight),
            builtIn(ShortestPath.DESCRIPTOR, ShortestPath),
            builtIn(PriceTooltips.DESCRIPTOR, PriceTooltips),
            builtIn(FairyRings.DESCRIPTOR, FairyRings),
            builtIn(ChatCommands.DESCRIPTOR, ChatCommands)
        )
    }

    /**
     * The one place where the built-in registration arguments are fixed. Changing the constant
     * flag or the "built in" string here changes them for every compiled-in plugin at once.
     */
    private fun builtIn(descriptor: PluginDescriptor, plugin: Plugin): PluginRegistration {
        // Every built-in registration receives the same constant `true` and the label "built in",
        // regardless of which feature it wraps.
        val registration = PluginRegistration(descriptor, plugin, true, "built in")
        // The icon path is built only from the descriptor id. An id of "foo", for example, is
        // looked up as "/plugins/foo.png", so renaming a descriptor id also requires renaming its
        // icon resource. Decoding happens eagerly, once per registration per call to `all()`, not
        // when the icon is first shown.
        registration.icon = PluginIcon.decode(readResource("/plugins/" + descriptor.id + ".png"))
        return registration
    }
}
