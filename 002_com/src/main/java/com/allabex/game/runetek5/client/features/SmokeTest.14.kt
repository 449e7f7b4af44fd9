package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.client.input.mouse.MouseManager
import com.allabex.game.runetek5.client.input.mouse.MouseRecord
import com.allabex.game.runetek5.plugin.ClientApiImpl
import com.allabex.game.runetek5.plugin.ItemPrices
import com.allabex.game.runetek5.plugin.PluginRuntime
import lang.currentTimeMillis
import unnamed.InterfaceOptionInteract
import unnamed.Static657
import unnamed.client

class SmokeTest {
    // Sets Attack's experience to 14.4m and checks that the stats tab reads level 100
    private fun virtualLevelsDone(): Boolean {
        val api = ClientApiImpl
        when (virtualLevelsStep) {
            0 -> {
                if (!openTab("Stats", "Skills")) {
                    fail("Virtual Levels: no Stats tab stone"); return true
                }
                virtualLevelsFrame = frames; virtualLevelsStep = 1
            }
            1 -> {
                if (frames - virtualLevelsFrame < 40) return false
                virtualLevelsXp = client.statXp[0]
                client.statXp[0] = 14_391_160
                virtualLevelsFrame = frames; virtualLevelsStep = 2
            }
            else -> {
                // Wait up to 80 frames for the level to read 100, then let it stay drawn for 5 frames
                val base = api.widget(320, XpTracker.STATS_COMPONENTS[0] - 3)?.text()
                if (base != "100" && frames - virtualLevelsFrame < 80) { virtualLevelsShown = -1; return false }
                // The first frame that reaches this line, whether by reading 100 or by running out
                // of the 80 frames, is kept in virtualLevelsShown; while the level is not yet 100
                // it is reset to -1 above, so the 5-frame hold counts from when 100 first appears.
                if (virtualLevelsShown == -1) virtualLevelsShown = frames
                if (base == "100" && frames - virtualLevelsShown < 5) return false
                saveFrame("build/smoke/frame-virtuallevels.png")
                val total = api.widget(320, 201)?.text()
                // The saved experience is put back before anything can fail, so a failed check
                // never leaves Attack at 14,391,160.
                client.statXp[0] = virtualLevelsXp
                // VirtualLevels is switched off around restore and then on again, so the stats tab
                // is redrawn from the restored experience while the feature stays enabled for
                // later use.
                VirtualLevels.enabled = false
                VirtualLevels.restore(api)
                VirtualLevels.enabled = true
                if (base != "100") {
                    fail("Virtual Levels: Attack's level reads \"$base\""); return true
                }
                println("SMOKE virtual levels: Attack at 14.4m experience reads $base, \"$total\"")
                return true
            }
        }
        return false
    }

    // Counts server ticks over three seconds and checks that the metronome played a sound
    private fun metronomeDone(): Boolean {
        if (metronomeStart == -1L) {
            Metronome.enabled = true
            Metronome.lastSound = -1
            metronomeTicks = PluginRuntime.serverTicks()
            metronomeStart = currentTimeMillis()
            return false
        }
        val elapsed = currentTimeMillis() - metronomeStart
        if (elapsed < 3_000) return false
        val ticks = PluginRuntime.serverTicks() - metronomeTicks
        val sound = Metronome.lastSound
        // The metronome is switched off before the result is judged, so it stops on a pass and on
        // a fail alike.
        Metronome.enabled = false
        // Over 3,000 ms a tick every 600 ms gives 5; allowing 4 to 6 covers a tick landing just
        // inside or just outside the window. A lastSound still at -1 means no sound played after
        // it was reset.
        if (ticks !in 4..6 || sound < 0) {
            fail("Metronome: $ticks server ticks in $elapsed ms, last sound $sound"); return true
        }
        println("SMOKE metronome: $ticks server ticks in $elapsed ms, sound $sound played")
        return true
    }

    // Checks the price tooltips on a test stack, a backpack item, the same item with High Level Alchemy picked, and in the bank
    private fun itemPricesDone(): Boolean {
        val api = ClientApiImpl
        when (itemPricesStep) {
            0 -> {
                ItemPrices.setForTest(mapOf(1333 to 15_000, 561 to 200))
                PriceTooltips.enabled = true
                PriceTooltips.showAlchProfit = true
                PriceTooltips.testItem = 1333
                PriceTooltips.testQuantity = 2
                itemPricesFrame = frames; itemPricesStep = 1
            }
            1 -> {
                if (frames - itemPricesFrame < 40) return false
                saveFrame("build/smoke/frame-itemprices-stack.png")
                val shown = PriceTooltips.shown
                // The expected text comes from the same formatter as the tooltip, for 2 items at
                // 15,000 each with the rune price set to 200, so only what is shown is compared,
                // not the wording.
                val want = PriceTooltips.stackValueText(2, 15_000, api.itemHaPrice(1333), 200)
                // Clearing the test item before the result is judged keeps the test stack from
                // hiding the backpack tooltip in later steps.
                PriceTooltips.testItem = -1
                if (shown != null && shown == want) println("SMOKE item prices: 2 rune scimitars: ${shown.replace("</br>", " / ")}")
                else {
                    fail("Item Prices: 2 rune scimitars showed \"$shown\", not \"$want\""); return true
                }
                openInventoryTab()
                itemPricesFrame = frames; itemPricesStep = 2
            }
            2 -> {
                val backpack = api.widget(149, 0)
                if (backpack == null || !backpack.isDrawnThisFrame()) {
                    if (frames - itemPricesFrame >= 40) {
                        fail("Item Prices: the backpack did not open"); return true
                    }
                    return false
                }
                val slot = (0 until backpack.childCount()).mapNotNull { backpack.child(it) }
                    .firstOrNull { it.itemId() >= 0 && it.itemId() != 995 && it.width() > 0 }
                if (slot == null) {
                    println("SMOKE item prices: the backpack is empty, no pointer check"); return finishItemPrices()
                }
                itemPricesItem = slot.itemId()
                // The chosen item gets a test price of 1,234, so its tooltip has a price to show
                // even when none is known.
                ItemPrices.setForTest(mapOf(1333 to 15_000, 561 to 200, itemPricesItem to 1_234))
                // Park the pointer on the middle of the slot
                (MouseRecord.mouseRecorder as MouseManager).smokeMoveTo(slot.screenX() + slot.width() / 2, slot.screenY() + slot.height() / 2)
                itemPricesFrame = frames; itemPricesStep = 3
            }
            3 -> {
                if (frames - itemPricesFrame < 40) return false
                saveFrame("build/smoke/frame-itemprices-hover.png")
                (MouseRecord.mouseRecorder as MouseManager).smokeMoveTo(-1, -1)
                val shown = PriceTooltips.shown
                if (shown == null || !shown.startsWith("GE: ")) {
                    fail("Item Prices: the pointer on backpack item $itemPricesItem showed \"$shown\" (menu top ${PluginRuntime.topOption})"); return true
                }
                println("SMOKE item prices: the pointer on backpack item $itemPricesItem (${api.itemName(itemPricesItem)}): ${shown.replace("</br>", " / ")}")
                // Pick High Level Alchemy with the backpack's tooltips hidden
                PriceTooltips.hideInventory = true
                // With the spell picked, the menu's top option turns into a cast, which is the
                // case where the tooltip has to stay visible even though the backpack's tooltips
                // are hidden.
                runMenuEntry(13, -1, 12_582_971, "Cast")
                itemPricesFrame = frames; itemPricesStep = 4
            }
            4 -> {
                val slot = backpackSlotOf(itemPricesItem)
                // The pointer is moved back onto the slot on every frame, since the backpack may
                // be redrawn or moved after the spell is picked.
                if (slot != null) (MouseRecord.mouseRecorder as MouseManager).smokeMoveTo(slot.screenX() + slot.width() / 2, slot.screenY() + slot.height() / 2)
                if (frames - itemPricesFrame < 40) return false
                saveFrame("build/smoke/frame-itemprices-alch.png")
                val shown = PriceTooltips.shown
                // The spell selection is cancelled and the hidden flag is reset before the result
                // is judged, so neither is left set after a fail.
                Static657.cancelInterfaceSelection()
                PriceTooltips.hideInventory = false
                if (shown == null || !shown.startsWith("GE: ")) {
                    fail("Item Prices: with High Level Alchemy picked and the backpack's tooltips hidden, the pointer on item $itemPricesItem showed \"$shown\" (menu top \"${PluginRuntime.topOption}\")"); return true
                }
                println("SMOKE item prices: High Level Alchemy picked, backpack tooltips hidden: still shown (menu top \"${OpponentInfo.removeTags(PluginRuntime.topOption ?: "")}\")")
                (MouseRecord.mouseRecorder as MouseManager).smokeMoveTo(-1, -1)
                sendCommand("bank")
                itemPricesFrame = frames; itemPricesStep = 5
            }
            5 -> {
                val bank = api.widget(763, 0)
                // Even once the bank is drawn, 30 frames are allowed to pass before the deposit so
                // its children are filled in; the bank gets 500 frames to open.
                if (bank == null || !bank.isDrawnThisFrame() || frames - itemPricesFrame < 30)
                    return if (frames - itemPricesFrame >= 500) { fail("Item Prices: the bank did not open"); true } else false
                // Deposit the item from the bank's backpack view
                val slot = (0 until bank.childCount()).firstOrNull { bank.child(it)?.itemId() == itemPricesItem } ?: -1
                InterfaceOptionInteract.ifOptionInteract(slot, "Deposit-1", 1, 50_003_968)
                itemPricesFrame = frames; itemPricesStep = 6
            }
            6 -> {
                val items = api.widget(762, 93)
                val slot = items?.let { w -> (0 until w.childCount()).mapNotNull { w.child(it) }.firstOrNull { it.itemId() == itemPricesItem && !it.isHidden() && it.width() > 0 } }
                if (slot == null) {
                    if (frames - itemPricesFrame >= 500) { fail("Item Prices: item $itemPricesItem did not go into the bank"); return true }
                    return false
                }
                (MouseRecord.mouseRecorder as MouseManager).smokeMoveTo(slot.screenX() + slot.width() / 2, slot.screenY() + slot.height() / 2)
                if (frames - itemPricesFrame < 40) return false
                saveFrame("build/smoke/frame-itemprices-bank.png")
                (MouseRecord.mouseRecorder as MouseManager).smokeMoveTo(-1, -1)
                val shown = PriceTooltips.shown
                // Take the item back out of the bank
                InterfaceOptionInteract.ifOptionInteract(slot.slot(), "Withdraw-1", 1, 49_938_525)
                if (shown == null || !shown.startsWith("GE: ")) {
                    fail("Item Prices: the pointer on bank item $itemPricesItem (bank slot ${slot.slot()}) showed \"$shown\" (menu top \"${PluginRuntime.topOption}\")"); return true
                }
                println("SMOKE item prices: the pointer on bank item $itemPricesItem (slot ${slot.slot()}): ${shown.replace("</br>", " / ")}")
                itemPricesFrame = frames; itemPricesStep = 7
            }
            else -> {
                // This step waits for the item to come back to the backpack before closing the
                // bank and finishing, so later tests start with the same backpack.
                if (backpackSlotOf(itemPricesItem) == null) {
                    if (frames - itemPricesFrame >= 500) { fail("Item Prices: item $itemPricesItem did not come back out of the bank"); return true }
                    return false
                }
                closeModals()
                return finishItemPrices()
            }
        }
        return false
    }

    companion object {
        private var virtualLevelsStep = 0
        private var virtualLevelsFrame = -1
        private var virtualLevelsXp = 0
        private var virtualLevelsShown = -1
        private var metronomeStart = -1L
        private var metronomeTicks = 0
        private var itemPricesStep = 0
        private var itemPricesFrame = 0
        private var itemPricesItem = -1
        private var frames = 0
    }
}
