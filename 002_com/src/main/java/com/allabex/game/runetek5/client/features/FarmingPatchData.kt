/*
 * Holds a fixed table of farming patches together with the label tables that name the states each
 * kind of patch can show. Each Patch in PATCHES holds a varbit number, a cycles value, a
 * FarmingCategory, a place name and a values index. The values index selects one string in VALUES,
 * so the table for a patch is VALUES[patch.values]. That string is a comma-separated list of
 * code=label pairs. The shown code only builds the two arrays, once, when the object is
 * initialised, and never changes them afterwards.
 */
package com.allabex.game.runetek5.client.features

object FarmingPatchData {

	/**
	 * The array has 43 entries, ordered so that the values index never decreases from one entry to
	 * the next, from 0 up to 12. No varbit number appears twice, but place names do repeat
	 * ("Draynor" and "Falador" each occur more than once), so place cannot serve as a key. Each
	 * values index is always paired with the same cycles value: index 0 to 2 with 1, 3 and 4 with
	 * 2, 5 to 7 with 4, 8 with 8, 9 and 10 with 16, 11 with 32, and 12 with 64. A new entry should
	 * follow that pairing. The category alone does not pick the table: SPECIAL uses index 0 or 2,
	 * and BUSH uses 6 for Varrock but 7 for the other bush patches.
	 */
	@JvmField
	val PATCHES: Array<Patch> = arrayOf(
		Patch(4291, 1, FarmingCategory.SPECIAL, "Draynor", 0),

		Patch(728, 1, FarmingCategory.FLOWER, "Falador", 1),
		Patch(5067, 1, FarmingCategory.FLOWER, "Wilderness", 1),
		Patch(729, 1, FarmingCategory.FLOWER, "Catherby", 1),
		Patch(730, 1, FarmingCategory.FLOWER, "Ardougne", 1),
		Patch(731, 1, FarmingCategory.FLOWER, "Morytania", 1),
		Patch(1366, 1, FarmingCategory.SPECIAL, "Braindeath Island", 2),

		Patch(708, 2, FarmingCategory.ALLOTMENT, "Falador NW", 3),
		Patch(709, 2, FarmingCategory.ALLOTMENT, "Falador SE", 3),
		Patch(710, 2, FarmingCategory.ALLOTMENT, "Catherby north", 3),
		Patch(711, 2, FarmingCategory.ALLOTMENT, "Catherby south", 3),
		Patch(712, 2, FarmingCategory.ALLOTMENT, "Ardougne north", 3),
		Patch(713, 2, FarmingCategory.ALLOTMENT, "Ardougne south", 3),
		Patch(714, 2, FarmingCategory.ALLOTMENT, "Morytania NW", 3),
		Patch(715, 2, FarmingCategory.ALLOTMENT, "Morytania SE", 3),

		Patch(718, 2, FarmingCategory.HOPS, "Lumbridge", 4),
		Patch(717, 2, FarmingCategory.HOPS, "Entrana", 4),
		Patch(719, 2, FarmingCategory.HOPS, "Seers' Village", 4),
		Patch(716, 2, FarmingCategory.HOPS, "Yanille", 4),

		Patch(780, 4, FarmingCategory.HERB, "Falador", 5),
		Patch(781, 4, FarmingCategory.HERB, "Catherby", 5),
		Patch(782, 4, FarmingCategory.HERB, "Ardougne", 5),
		Patch(783, 4, FarmingCategory.HERB, "Morytania", 5),
		Patch(2788, 4, FarmingCategory.HERB, "Troll Stronghold", 5),

		Patch(732, 4, FarmingCategory.BUSH, "Varrock", 6),
		Patch(733, 4, FarmingCategory.BUSH, "Rimmington", 7),
		Patch(734, 4, FarmingCategory.BUSH, "Etceteria", 7),
		Patch(735, 4, FarmingCategory.BUSH, "Ardougne", 7),

		Patch(703, 8, FarmingCategory.TREE, "Lumbridge", 8),
		Patch(702, 8, FarmingCategory.TREE, "Varrock", 8),
		Patch(701, 8, FarmingCategory.TREE, "Falador", 8),
		Patch(700, 8, FarmingCategory.TREE, "Taverley", 8),
		Patch(2953, 8, FarmingCategory.TREE, "Gnome Stronghold", 8),

		Patch(748, 16, FarmingCategory.BELLADONNA, "Draynor", 9),
		Patch(744, 16, FarmingCategory.CACTUS, "Al Kharid", 10),

		Patch(707, 32, FarmingCategory.FRUIT_TREE, "Catherby", 11),
		Patch(705, 32, FarmingCategory.FRUIT_TREE, "Tree Gnome Village", 11),
		Patch(704, 32, FarmingCategory.FRUIT_TREE, "Gnome Stronghold", 11),
		Patch(706, 32, FarmingCategory.FRUIT_TREE, "Brimhaven", 11),
		Patch(4317, 32, FarmingCategory.FRUIT_TREE, "Lletya", 11),

		Patch(720, 64, FarmingCategory.SPIRIT_TREE, "Port Sarim", 12),
		Patch(722, 64, FarmingCategory.SPIRIT_TREE, "Etceteria", 12),
		Patch(724, 64, FarmingCategory.SPIRIT_TREE, "Brimhaven", 12))

	/**
	 * There are 13 strings, indexed 0 to 12, one for each values index used in PATCHES. Each
	 * string is a list of code=label pairs separated by commas. Within each string the codes rise
	 * in order and stay between 0 and 255. Codes can be skipped: the flower table jumps from 41 to
	 * 72, so some codes have no label at all. Labels can also repeat: in the herb table,
	 * guam_diseased_1 to 3 appear under both 128 to 130 and 131 to 133. For example, the Ardougne
	 * herb patch has values 5, so code 32 gives ranarr_0. Tables 6 and 7 differ in their life
	 * labels: code 11 gives redberry_life4 in table 6 but redberry_life1 in table 7.
	 */
	@JvmField
	val VALUES: Array<String> =
		arrayOf(
			"0=weeds_3,1=weeds_2,2=weeds_1,3=weeds_0,4=evil_turnip_0,5=evil_turnip_life1",
			"0=weeds_3,1=weeds_2,2=weeds_1,3=weeds_0,4=weeds_life4,5=weeds_life3,6=weeds_life2,"
				+ "7=weeds_life1,8=marigold_0,9=marigold_1,10=marigold_2,11=marigold_3,12=marigold_4,"
				+ "13=rosemary_0,14=rosemary_1,15=rosemary_2,16=rosemary_3,17=rosemary_4,18=nasturtium_0,"
				+ "19=nasturtium_1,20=nasturtium_2,21=nasturtium_3,22=nasturtium_4,23=woad_0,24=woad_1,"
				+ "25=woad_2,26=woad_3,27=woad_4,28=limpwurt_0,29=limpwurt_1,30=limpwurt_2,31=limpwurt_3,"
				+ "32=limpwurt_4,33=scarecrow_0,34=scarecrow_1,35=scarecrow_2,36=scarecrow_3,"
				+ "38=lilly_0,39=lilly_1,40=lilly_2,41=lilly_3,72=marigold_watered_0,73=marigold_watered_1,"
				+ "74=marigold_watered_2,75=marigold_watered_3,77=rosemary_watered_0,78=rosemary_watered_1,"
				+ "79=rosemary_watered_2,80=rosemary_watered_3,82=nasturtium_watered_0,83=nasturtium_watered_1,"
				+ "84=nasturtium_watered_2,85=nasturtium_watered_3,87=woad_watered_0,88=woad_watered_1,"
				+ "89=woad_watered_2,90=woad_watered_3,92=limpwurt_watered_0,93=limpwurt_watered_1,"
				+ "94=limpwurt_watered_2,95=limpwurt_watered_3,137=marigold_diseased_1,138=marigold_diseased_2,"
				+ "139=marigold_diseased_3,140=marigold_diseased_4,142=rosemary_diseased_1,"
				+ "143=rosemary_diseased_2,144=rosemary_diseased_3,145=rosemary_diseased_4,147=nasturtium_diseased_1,"
				+ "148=nasturtium_diseased_2,149=nasturtium_diseased_3,150=nasturtium_diseased_4,"
				+ "152=woad_diseased_1,153=woad_diseased_2,154=woad_diseased_3,157=limpwurt_diseased_1,"
				+ "158=limpwurt_diseased_2,159=limpwurt_diseased_3,201=marigold_dead_1,202=marigold_dead_2,"
				+ "203=marigold_dead_3,204=marigold_dead_4,206=rosemary_dead_1,207=rosemary_dead_2,"
				+ "208=rosemary_dead_3,209=rosemary_dead_4,211=nasturtium_dead_1,212=nasturtium_dead_2,"
				+ "213=nasturtium_dead_3,214=nasturtium_dead_4,216=woad_dead_1,217=woad_dead_2,"
				+ "218=woad_dead_3,219=woad_dead_4,221=limpwurt_dead_1,222=limpwurt_dead_2,"
				+ "223=limpwurt_dead_3,224=limpwurt_dead_4",
			"0=weeds_3,1=weeds_2,2=weeds_1,3=weeds_0,4=blindweed_0,5=blindweed_life1",
			"0=weeds_life3,1=weeds_2,2=weeds_1,3=weeds_0,4=weeds_life2,5=weeds_life1,"
				+ "6=potato_0,7=potato_1,8=potato_2,9=potato_3,10=potato_life1,11=potato_life2,"
				+ "12=potato_life3,13=onion_0,14=onion_1,15=onion_2,16=onion_3,17=onion_life1,"
				+ "18=onion_life2,19=onion_life3,20=cabbage_0,21=cabbage_1,22=cabbage_2,23=cabbage_3,"
				+ "24=cabbage_life1,25=cabbage_life2,26=cabbage_life3,27=tomato_0,28=tomato_1,"
				+ "29=tomato_2,30=tomato_3,31=tomato_life1,32=tomato_life2,33=tomato_life3,"
				+ "34=sweetcorn_0,35=sweetcorn_1,36=sweetcorn_2,37=sweetcorn_3,38=sweetcorn_4,"
				+ "39=sweetcorn_5,40=sweetcorn_life1,41=sweetcorn_life2,42=sweetcorn_life3,"
				+ "43=strawberry_0,44=strawberry_1,45=strawberry_2,46=strawberry_3,47=strawberry_4,"
				+ "48=strawberry_5,49=strawberry_life1,50=strawberry_life2,51=strawberry_life3,"
				+ "52=watermelon_0,53=watermelon_1,54=watermelon_2,55=watermelon_3,56=watermelon_4,"
				+ "57=watermelon_5,58=watermelon_6,59=watermelon_7,60=watermelon_life1,"
				+ "61=watermelon_life2,62=watermelon_life3,63=weeds_5,70=potato_watered_0,"
				+ "71=potato_watered_1,72=potato_watered_2,73=potato_watered_3,77=onion_watered_0,"
				+ "78=onion_watered_1,79=onion_watered_2,80=onion_watered_3,84=cabbage_watered_0,"
				+ "85=cabbage_watered_1,86=cabbage_watered_2,87=cabbage_watered_3,91=tomato_watered_0,"
				+ "92=tomato_watered_1,93=tomato_watered_2,94=tomato_watered_3,98=sweetcorn_watered_0,"
				+ "99=sweetcorn_watered_1,100=sweetcorn_watered_2,101=sweetcorn_watered_3,"
				+ "102=sweetcorn_watered_4,103=sweetcorn_watered_5,107=strawberry_watered_0,"
				+ "108=strawberry_watered_1,109=strawberry_watered_2,110=strawberry_watered_3,"
				+ "111=strawberry_watered_4,112=strawberry_watered_5,116=watermelon_watered_0,"
				+ "117=watermelon_watered_1,118=watermelon_watered_2,119=watermelon_watered_3,"
				+ "120=watermelon_watered_4,121=watermelon_watered_5,122=watermelon_watered_6,"
				+ "123=watermelon_watered_7,135=potato_diseased_1,136=potato_diseased_2,"
				+ "137=potato_diseased_3,142=onion_diseased_1,143=onion_diseased_2,144=onion_diseased_3,"
				+ "149=cabbage_diseased_1,150=cabbage_diseased_2,151=cabbage_diseased_3,"
				+ "156=tomato_diseased_1,157=tomato_diseased_2,158=tomato_diseased_3,"
				+ "163=sweetcorn_diseased_1,164=sweetcorn_diseased_2,165=sweetcorn_diseased_3,"
				+ "166=sweetcorn_diseased_4,167=sweetcorn_diseased_5,172=strawberry_diseased_1,"
				+ "173=strawberry_diseased_2,174=strawberry_diseased_3,175=strawberry_diseased_4,"
				+ "176=strawberry_diseased_5,181=watermelon_diseased_1,182=watermelon_diseased_2,"
				+ "183=watermelon_diseased_3,184=watermelon_diseased_4,185=watermelon_diseased_5,"
				+ "186=watermelon_diseased_6,187=watermelon_diseased_7,199=potato_dead_1,"
				+ "200=potato_dead_2,201=potato_dead_3,206=onion_dead_1,207=onion_dead_2,"
				+ "208=onion_dead_3,213=cabbage_dead_1,214=cabbage_dead_2,215=cabbage_dead_3,"
				+ "220=tomato_dead_1,221=tomato_dead_2,222=tomato_dead_3,227=sweetcorn_dead_1,"
				+ "228=sweetcorn_dead_2,229=sweetcorn_dead_3,230=sweetcorn_dead_4,231=sweetcorn_dead_5,"
				+ "236=strawberry_dead_1,237=strawberry_dead_2,238=strawberry_dead_3,239=strawberry_dead_4,"
				+ "240=strawberry_dead_5,245=watermelon_dead_1,246=watermelon_dead_2,247=watermelon_dead_3,"
				+ "248=watermelon_dead_4,249=watermelon_dead_5,250=watermelon_dead_6,251=watermelon_dead_7",
			"0=weeds_3,1=weeds_2,2=weeds_1,3=weeds_0,4=hammerstone_0,5=hammerstone_1,"
				+ "6=hammerstone_2,7=hammerstone_3,8=hammerstone_life1,9=hammerstone_life2,"
				+ "10=hammerstone_life3,11=asgarnian_0,12=asgarnian_1,13=asgarnian_2,14=asgarnian_3,"
				+ "15=asgarnian_4,16=asgarnian_life1,17=asgarnian_life2,18=asgarnian_life3,"
				+ "19=yanillian_0,20=yanillian_1,21=yanillian_2,22=yanillian_3,23=yanillian_4,"
				+ "24=yanillian_5,25=yanillian_life1,26=yanillian_life2,27=yanillian_life3,"
				+ "28=krandorian_0,29=krandorian_1,30=krandorian_2,31=krandorian_3,32=krandorian_4,"
				+ "33=krandorian_5,34=krandorian_6,35=krandorian_life1,36=krandorian_life2,"
				+ "37=krandorian_life3,38=wildblood_0,39=wildblood_1,40=wildblood_2,41=wildblood_3,"
				+ "42=wildblood_4,43=wildblood_5,44=wildblood_6,45=wildblood_7,46=wildblood_life1,"
				+ "47=wildblood_life2,48=wildblood_life3,49=barley_0,50=barley_1,51=barley_2,"
				+ "52=barley_3,53=barley_life1,54=barley_life2,55=barley_life3,56=jute_0,57=jute_1,"
				+ "58=jute_2,59=jute_3,60=jute_4,61=jute_life1,62=jute_life2,63=jute_life3,"
				+ "68=hammerstone_watered_0,69=hammerstone_watered_1,70=hammerstone_watered_2,"
				+ "71=hammerstone_watered_3,75=asgarnian_watered_0,76=asgarnian_watered_1,"
				+ "77=asgarnian_watered_2,78=asgarnian_watered_3,79=asgarnian_watered_4,"
				+ "83=yanillian_watered_0,84=yanillian_watered_1,85=yanillian_watered_2,"
				+ "86=yanillian_watered_3,87=yanillian_watered_4,88=yanillian_watered_5,"
				+ "92=krandorian_watered_0,93=krandorian_watered_1,94=krandorian_watered_2,"
				+ "95=krandorian_watered_3,96=krandorian_watered_4,97=krandorian_watered_5,"
				+ "98=krandorian_watered_6,102=wildblood_watered_0,103=wildblood_watered_1,"
				+ "104=wildblood_watered_2,105=wildblood_watered_3,106=wildblood_watered_4,"
				+ "107=wildblood_watered_5,108=wildblood_watered_6,109=wildblood_watered_7,"
				+ "113=barley_watered_0,114=barley_watered_1,115=barley_watered_2,116=barley_watered_3,"
				+ "120=jute_watered_0,121=jute_watered_1,122=jute_watered_2,123=jute_watered_3,"
				+ "124=jute_watered_4,133=hammerstone_diseased_1,134=hammerstone_diseased_2,"
				+ "135=hammerstone_diseased_3,140=asgarnian_diseased_1,141=asgarnian_diseased_2,"
				+ "142=asgarnian_diseased_3,143=asgarnian_diseased_4,148=yanillian_diseased_1,"
				+ "149=yanillian_diseased_2,150=yanillian_diseased_3,151=yanillian_diseased_4,"
				+ "152=yanillian_diseased_5,157=krandorian_diseased_1,158=krandorian_diseased_2,"
				+ "159=krandorian_diseased_3,160=krandorian_diseased_4,161=krandorian_diseased_5,"
				+ "162=krandorian_diseased_6,167=wildblood_diseased_1,168=wildblood_diseased_2,"
				+ "169=wildblood_diseased_3,170=wildblood_diseased_4,171=wildblood_diseased_5,"
				+ "172=wildblood_diseased_6,173=wildblood_diseased_7,178=barley_diseased_1,"
				+ "179=barley_diseased_2,180=barley_diseased_3,185=jute_diseased_1,186=jute_diseased_2,"
				+ "187=jute_diseased_3,188=jute_diseased_4,197=hammerstone_dead_1,198=hammerstone_dead_2,"
				+ "199=hammerstone_dead_3,204=asgarnian_dead_1,205=asgarnian_dead_2,206=asgarnian_dead_3,"
				+ "207=asgarnian_dead_4,212=yanillian_dead_1,213=yanillian_dead_2,214=yanillian_dead_3,"
				+ "215=yanillian_dead_4,216=yanillian_dead_5,221=krandorian_dead_1,222=krandorian_dead_2,"
				+ "223=krandorian_dead_3,224=krandorian_dead_4,225=krandorian_dead_5,226=krandorian_dead_6,"
				+ "231=wildblood_dead_1,232=wildblood_dead_2,233=wildblood_dead_3,234=wildblood_dead_4,"
				+ "235=wildblood_dead_5,236=wildblood_dead_6,237=wildblood_dead_7,242=barley_dead_1,"
				+ "243=barley_dead_2,244=barley_dead_3,249=jute_dead_1,250=jute_dead_2,251=jute_dead_3,"
				+ "252=jute_dead_4",
			"0=weeds_3,1=weeds_2,2=weeds_1,3=weeds_0,4=guam_0,5=guam_1,6=guam_2,7=guam_3,"
				+ "8=guam_life1,9=guam_life2,10=guam_life3,11=marrentill_0,12=marrentill_1,"
				+ "13=marrentill_2,14=marrentill_3,15=marrentill_life1,16=marrentill_life2,"
				+ "17=marrentill_life3,18=tarromin_0,19=tarromin_1,20=tarromin_2,21=tarromin_3,"
				+ "22=tarromin_life1,23=tarromin_life2,24=tarromin_life3,25=harralander_0,"
				+ "26=harralander_1,27=harralander_2,28=harralander_3,29=harralander_life1,"
				+ "30=harralander_life2,31=harralander_life3,32=ranarr_0,33=ranarr_1,34=ranarr_2,"
				+ "35=ranarr_3,36=ranarr_life1,37=ranarr_life2,38=ranarr_life3,39=spirit_weed_0,"
				+ "40=spirit_weed_1,41=spirit_weed_2,42=spirit_weed_3,43=spirit_weed_life1,"
				+ "44=spirit_weed_life2,45=spirit_weed_life3,46=toadflax_0,47=toadflax_1,"
				+ "48=toadflax_2,49=toadflax_3,50=toadflax_life1,51=toadflax_life2,52=toadflax_life3,"
				+ "53=irit_0,54=irit_1,55=irit_2,56=irit_3,57=irit_life1,58=irit_life2,"
				+ "59=irit_life3,60=wergali_0,61=wergali_1,62=wergali_2,63=wergali_3,"
				+ "64=wergali_life1,65=wergali_life2,66=wergali_life3,68=avantoe_0,69=avantoe_1,"
				+ "70=avantoe_2,71=avantoe_3,72=avantoe_life1,73=avantoe_life2,74=avantoe_life3,"
				+ "75=kwuarm_0,76=kwuarm_1,77=kwuarm_2,78=kwuarm_3,79=kwuarm_life1,80=kwuarm_life2,"
				+ "81=kwuarm_life3,82=snapdragon_0,83=snapdragon_1,84=snapdragon_2,85=snapdragon_3,"
				+ "86=snapdragon_life1,87=snapdragon_life2,88=snapdragon_life3,89=cadantine_0,"
				+ "90=cadantine_1,91=cadantine_2,92=cadantine_3,93=cadantine_life1,94=cadantine_life2,"
				+ "95=cadantine_life3,96=lantadyme_0,97=lantadyme_1,98=lantadyme_2,99=lantadyme_3,"
				+ "100=lantadyme_life1,101=lantadyme_life2,102=lantadyme_life3,103=dwarf_weed_0,"
				+ "104=dwarf_weed_1,105=dwarf_weed_2,106=dwarf_weed_3,107=dwarf_weed_life1,"
				+ "108=dwarf_weed_life2,109=dwarf_weed_life3,128=guam_diseased_1,129=guam_diseased_2,"
				+ "130=guam_diseased_3,131=guam_diseased_1,132=guam_diseased_2,133=guam_diseased_3,"
				+ "134=marrentill_diseased_1,135=marrentill_diseased_2,136=marrentill_diseased_3,"
				+ "137=tarromin_diseased_1,138=tarromin_diseased_2,139=tarromin_diseased_3,"
				+ "140=harralander_diseased_1,141=harralander_diseased_2,142=harralander_diseased_3,"
				+ "143=ranarr_diseased_1,144=ranarr_diseased_2,145=ranarr_diseased_3,"
				+ "146=spirit_weed_diseased_1,147=spirit_weed_diseased_2,148=spirit_weed_diseased_3,"
				+ "149=toadflax_diseased_1,150=toadflax_diseased_2,151=toadflax_diseased_3,"
				+ "152=irit_diseased_1,153=irit_diseased_2,154=irit_diseased_3,155=avantoe_diseased_1,"
				+ "156=avantoe_diseased_2,157=avantoe_diseased_3,158=kwuarm_diseased_1,"
				+ "159=kwuarm_diseased_2,160=kwuarm_diseased_3,161=snapdragon_diseased_1,"
				+ "162=snapdragon_diseased_2,163=snapdragon_diseased_3,164=cadantine_diseased_1,"
				+ "165=cadantine_diseased_2,166=cadantine_diseased_3,167=lantadyme_diseased_1,"
				+ "168=lantadyme_diseased_2,169=lantadyme_diseased_3,170=herb_dead_1,171=herb_dead_2,"
				+ "172=herb_dead_3,173=dwarf_weed_diseased_1,174=dwarf_weed_diseased_2,"
				+ "175=dwarf_weed_diseased_3,192=goutweed_0,193=goutweed_1,194=goutweed_2,"
				+ "195=goutweed_3,196=goutweed_life1,197=goutweed_life2,198=goutweed_diseased_1,"
				+ "199=goutweed_diseased_2,200=goutweed_diseased_3,201=goutweed_dead_1,"
				+ "202=goutweed_dead_2,203=goutweed_dead_3,204=torstol_0,205=torstol_1,"
				+ "206=torstol_2,207=torstol_3,208=torstol_life1,209=torstol_life2,"
				+ "210=torstol_life3,211=torstol_diseased_1,212=torstol_diseased_2,"
				+ "213=torstol_diseased_3",
			"0=weeds_3,1=weeds_2,2=weeds_1,3=weeds_0,4=weeds_life1,5=redberry_0,6=redberry_1,"
				+ "7=redberry_2,8=redberry_3,9=redberry_4,10=redberry_5,11=redberry_life4,"
				+ "12=redberry_life3,13=redberry_life2,14=redberry_life1,15=cadavaberry_0,"
				+ "16=cadavaberry_1,17=cadavaberry_2,18=cadavaberry_3,19=cadavaberry_4,"
				+ "20=cadavaberry_5,21=cadavaberry_6,22=cadavaberry_life4,23=cadavaberry_life3,"
				+ "24=cadavaberry_life2,25=cadavaberry_life1,26=dwellberry_0,27=dwellberry_1,"
				+ "28=dwellberry_2,29=dwellberry_3,30=dwellberry_4,31=dwellberry_5,32=dwellberry_6,"
				+ "33=dwellberry_7,34=dwellberry_life4,35=dwellberry_life3,36=dwellberry_life2,"
				+ "37=dwellberry_life1,38=jangerberry_0,39=jangerberry_1,40=jangerberry_2,"
				+ "41=jangerberry_3,42=jangerberry_4,43=jangerberry_5,44=jangerberry_6,"
				+ "45=jangerberry_7,46=jangerberry_8,47=jangerberry_life4,48=jangerberry_life3,"
				+ "49=jangerberry_life2,50=jangerberry_life1,51=whiteberry_0,52=whiteberry_1,"
				+ "53=whiteberry_2,54=whiteberry_3,55=whiteberry_4,56=whiteberry_5,57=whiteberry_6,"
				+ "58=whiteberry_7,59=whiteberry_8,60=whiteberry_life4,61=whiteberry_life3,"
				+ "62=whiteberry_life2,63=whiteberry_life1,70=redberry_diseased_1,"
				+ "71=redberry_diseased_2,72=redberry_diseased_3,73=redberry_diseased_4,"
				+ "74=redberry_diseased_5,80=cadavaberry_diseased_1,81=cadavaberry_diseased_2,"
				+ "82=cadavaberry_diseased_3,83=cadavaberry_diseased_4,84=cadavaberry_diseased_5,"
				+ "85=cadavaberry_diseased_6,91=dwellberry_diseased_1,92=dwellberry_diseased_2,"
				+ "93=dwellberry_diseased_3,94=dwellberry_diseased_4,95=dwellberry_diseased_5,"
				+ "96=dwellberry_diseased_6,103=jangerberry_diseased_1,104=jangerberry_diseased_2,"
				+ "105=jangerberry_diseased_3,106=jangerberry_diseased_4,107=jangerberry_diseased_5,"
				+ "108=jangerberry_diseased_6,109=jangerberry_diseased_7,110=jangerberry_diseased_8,"
				+ "116=whiteberry_diseased_1,117=whiteberry_diseased_2,118=whiteberry_diseased_3,"
				+ "119=whiteberry_diseased_4,120=whiteberry_diseased_5,121=whiteberry_diseased_6,"
				+ "122=whiteberry_diseased_7,123=whiteberry_diseased_8,134=redberry_dead_1,"
				+ "135=redberry_dead_2,136=redberry_dead_3,137=redberry_dead_4,138=redberry_dead_5,"
				+ "144=cadavaberry_dead_1,145=cadavaberry_dead_2,146=cadavaberry_dead_3,"
				+ "147=cadavaberry_dead_4,148=cadavaberry_dead_5,149=cadavaberry_dead_6,"
				+ "155=dwellberry_dead_1,156=dwellberry_dead_2,157=dwellberry_dead_3,"
				+ "158=dwellberry_dead_4,159=dwellberry_dead_5,160=dwellberry_dead_6,"
				+ "161=dwellberry_dead_7,167=jangerberry_dead_1,168=jangerberry_dead_2,"
				+ "169=jangerberry_dead_3,170=jangerberry_dead_4,171=jangerberry_dead_5,"
				+ "172=jangerberry_dead_6,173=jangerberry_dead_7,174=jangerberry_dead_8,"
				+ "180=whiteberry_dead_1,181=whiteberry_dead_2,182=whiteberry_dead_3,"
				+ "183=whiteberry_dead_4,184=whiteberry_dead_5,185=whiteberry_dead_6,"
				+ "186=whiteberry_dead_7,187=whiteberry_dead_8,197=poison_ivy_0,"
				+ "198=poison_ivy_1,199=poison_ivy_2,200=poison_ivy_3,201=poison_ivy_4,"
				+ "202=poison_ivy_5,203=poison_ivy_6,204=poison_ivy_7,205=poison_ivy_8,"
				+ "206=poison_ivy_life3,207=poison_ivy_life2,208=poison_ivy_life1,"
				+ "209=poison_ivy_life4,210=poison_ivy_diseased_1,211=poison_ivy_diseased_2,"
				+ "212=poison_ivy_diseased_3,213=poison_ivy_diseased_4,"
				+ "214=poison_ivy_diseased_5,215=poison_ivy_diseased_6,216=poison_ivy_diseased_7,"
				+ "217=poison_ivy_dead_1,218=poison_ivy_dead_2,219=poison_ivy_dead_3,"
				+ "220=poison_ivy_dead_4,221=poison_ivy_dead_5,222=poison_ivy_dead_6,"
				+ "223=poison_ivy_dead_7,224=poison_ivy_dead_8,225=poison_ivy_diseased_8,"
				+ "250=redberry_claim,251=cadavaberry_claim,252=dwellberry_claim,"
				+ "253=jangerberry_claim,254=whiteberry_claim,255=poison_ivy_claim",
			"0=weeds_3,1=weeds_2,2=weeds_1,3=weeds_0,4=weeds_life1,5=redberry_0,"
				+ "6=redberry_1,7=redberry_2,8=redberry_3,9=redberry_4,10=redberry_5,"
				+ "11=redberry_life1,12=redberry_life2,13=redberry_life3,14=redberry_life4,"
				+ "15=cadavaberry_0,16=cadavaberry_1,17=cadavaberry_2,18=cadavaberry_3,"
				+ "19=cadavaberry_4,20=cadavaberry_5,21=cadavaberry_6,22=cadavaberry_life1,"
				+ "23=cadavaberry_life2,24=cadavaberry_life3,25=cadavaberry_life4,"
				+ "26=dwellberry_0,27=dwellberry_1,28=dwellberry_2,29=dwellberry_3,"
				+ "30=dwellberry_4,31=dwellberry_5,32=dwellberry_6,33=dwellberry_7,"
				+ "34=dwellberry_life1,35=dwellberry_life2,36=dwellberry_life3,37=dwellberry_life4,"
				+ "38=jangerberry_0,39=jangerberry_1,40=jangerberry_2,41=jangerberry_3,"
				+ "42=jangerberry_4,43=jangerberry_5,44=jangerberry_6,45=jangerberry_7,"
				+ "46=jangerberry_8,47=jangerberry_life1,48=jangerberry_life2,49=jangerberry_life3,"
				+ "50=jangerberry_life4,51=whiteberry_0,52=whiteberry_1,53=whiteberry_2,"
				+ "54=whiteberry_3,55=whiteberry_4,56=whiteberry_5,57=whiteberry_6,"
				+ "58=whiteberry_7,59=whiteberry_8,60=whiteberry_life1,61=whiteberry_life2,"
				+ "62=whiteberry_life3,63=whiteberry_life4,70=redberry_diseased_1,"
				+ "71=redberry_diseased_2,72=redberry_diseased_3,73=redberry_diseased_4,"
				+ "74=redberry_diseased_5,80=cadavaberry_diseased_1,81=cadavaberry_diseased_2,"
				+ "82=cadavaberry_diseased_3,83=cadavaberry_diseased_4,84=cadavaberry_diseased_5,"
				+ "85=cadavaberry_diseased_6,91=dwellberry_diseased_1,92=dwellberry_diseased_2,"
				+ "93=dwellberry_diseased_3,94=dwellberry_diseased_4,95=dwellberry_diseased_5,"
				+ "96=dwellberry_diseased_6,103=jangerberry_diseased_1,104=jangerberry_diseased_2,"
				+ "105=jangerberry_diseased_3,106=jangerberry_diseased_4,107=jangerberry_diseased_5,"
				+ "108=jangerberry_diseased_6,109=jangerberry_diseased_7,110=jangerberry_diseased_8,"
				+ "116=whiteberry_diseased_1,117=whiteberry_diseased_2,118=whiteberry_diseased_3,"
				+ "119=whiteberry_diseased_4,120=whiteberry_diseased_5,121=whiteberry_diseased_6,"
				+ "122=whiteberry_diseased_7,123=whiteberry_diseased_8,134=redberry_dead_1,"
				+ "135=redberry_dead_2,136=redberry_dead_3,137=redberry_dead_4,138=redberry_dead_5,"
				+ "144=cadavaberry_dead_1,145=cadavaberry_dead_2,146=cadavaberry_dead_3,"
				+ "147=cadavaberry_dead_4,148=cadavaberry_dead_5,149=cadavaberry_dead_6,"
				+ "155=dwellberry_dead_1,156=dwellberry_dead_2,157=dwellberry_dead_3,"
				+ "158=dwellberry_dead_4,159=dwellberry_dead_5,160=dwellberry_dead_6,"
				+ "161=dwellberry_dead_7,167=jangerberry_dead_1,168=jangerberry_dead_2,"
				+ "169=jangerberry_dead_3,170=jangerberry_dead_4,171=jangerberry_dead_5,"
				+ "172=jangerberry_dead_6,173=jangerberry_dead_7,174=jangerberry_dead_8,"
				+ "180=whiteberry_dead_1,181=whiteberry_dead_2,182=whiteberry_dead_3,"
				+ "183=whiteberry_dead_4,184=whiteberry_dead_5,185=whiteberry_dead_6,"
				+ "186=whiteberry_dead_7,187=whiteberry_dead_8,197=poison_ivy_0,"
				+ "198=poison_ivy_1,199=poison_ivy_2,200=poison_ivy_3,201=poison_ivy_4,"
				+ "202=poison_ivy_5,203=poison_ivy_6,204=poison_ivy_7,205=poison_ivy_8,"
				+ "206=poison_ivy_life1,207=poison_ivy_life2,208=poison_ivy_life3,"
				+ "209=poison_ivy_life4,210=poison_ivy_diseased_1,211=poison_ivy_diseased_2,"
				+ "212=poison_ivy_diseased_3,213=poison_ivy_diseased_4,214=poison_ivy_diseased_5,"
				+ "215=poison_ivy_diseased_6,216=poison_ivy_diseased_7,217=poison_ivy_dead_1,"
				+ "218=poison_ivy_dead_2,219=poison_ivy_dead_3,220=poison_ivy_dead_4,"
				+ "221=poison_ivy_dead_5,222=poison_ivy_dead_6,223=poison_ivy_dead_7,"
				+ "224=poison_ivy_dead_8,225=poison_ivy_diseased_8,"
				+ "250=redberry_claim,251=cadavaberry_claim,"
				+ "252=dwellberry_claim,253=jangerberry_claim,254=whiteberry_claim,"
				+ "255=poison_ivy_claim",
			"0=weeds_3,1=weeds_2,2=weeds_1,3=weeds_0,4=weeds_life1,5=weeds_life2,"
				+ "6=weeds_life3,7=weeds_life4,8=oak_0,9=oak_1,10=oak_2,11=oak_3,12=oak_claim,"
				+ "13=oak_life1,14=oak_stump,15=willow_0,16=willow_1,17=willow_2,18=willow_3,"
				+ "19=willow_4,20=willow_5,21=willow_claim,22=willow_life1,23=willow_stump,"
				+ "24=maple_0,25=maple_1,26=maple_2,27=maple_3,28=maple_4,29=maple_5,30=maple_6,"
				+ "31=maple_7,32=maple_claim,33=maple_life1,34=maple_stump,35=yew_0,36=yew_1,"
				+ "37=yew_2,38=yew_3,39=yew_4,40=yew_5,41=yew_6,42=yew_7,43=yew_8,44=yew_9,"
				+ "45=yew_claim,46=yew_life1,47=yew_stump,48=magic_0,49=magic_1,50=magic_2,"
				+ "51=magic_3,52=magic_4,53=magic_5,54=magic_6,55=magic_7,56=magic_8,57=magic_9,"
				+ "58=magic_10,59=magic_11,60=magic_claim,61=magic_life1,62=magic_stump,"
				+ "73=oak_diseased_1,74=oak_diseased_2,75=oak_diseased_3,77=oak_diseased_5,"
				+ "80=willow_diseased_1,81=willow_diseased_2,82=willow_diseased_3,"
				+ "83=willow_diseased_4,84=willow_diseased_5,86=willow_diseased_7,"
				+ "89=maple_diseased_1,90=maple_diseased_2,91=maple_diseased_3,92=maple_diseased_4,"
				+ "93=maple_diseased_5,94=maple_diseased_6,95=maple_diseased_7,97=maple_diseased_8,"
				+ "100=yew_diseased_1,101=yew_diseased_2,102=yew_diseased_3,103=yew_diseased_4,"
				+ "104=yew_diseased_5,105=yew_diseased_6,106=yew_diseased_7,107=yew_diseased_8,"
				+ "108=yew_diseased_9,110=yew_diseased_10,113=magic_diseased_1,"
				+ "114=magic_diseased_2,115=magic_diseased_3,116=magic_diseased_4,"
				+ "117=magic_diseased_5,118=magic_diseased_6,119=magic_diseased_7,"
				+ "120=magic_diseased_8,121=magic_diseased_9,122=magic_diseased_10,"
				+ "123=magic_diseased_11,125=magic_diseased_12,137=oak_dead_1,138=oak_dead_2,"
				+ "139=oak_dead_3,141=oak_dead_4,144=willow_dead_1,145=willow_dead_2,"
				+ "146=willow_dead_3,147=willow_dead_4,148=willow_dead_5,150=willow_dead_6,"
				+ "153=maple_dead_1,154=maple_dead_2,155=maple_dead_3,156=maple_dead_4,"
				+ "157=maple_dead_5,158=maple_dead_6,159=maple_dead_7,161=maple_dead_8,"
				+ "164=yew_dead_1,165=yew_dead_2,166=yew_dead_3,167=yew_dead_4,168=yew_dead_5,"
				+ "169=yew_dead_6,170=yew_dead_7,171=yew_dead_8,172=yew_dead_9,174=yew_dead_10,"
				+ "177=magic_dead_1,178=magic_dead_2,179=magic_dead_3,180=magic_dead_4,"
				+ "181=magic_dead_5,182=magic_dead_6,183=magic_dead_7,184=magic_dead_8,"
				+ "185=magic_dead_9,186=magic_dead_10,187=magic_dead_11,189=magic_dead_12",
			"0=weeds_3,1=weeds_2,2=weeds_1,3=weeds_0,4=belladonna_0,5=belladonna_1,"
				+ "6=belladonna_2,7=belladonna_3,8=belladonna_life1,9=belladonna_diseased_1,"
				+ "10=belladonna_diseased_2,11=belladonna_diseased_3,12=belladonna_dead_1,"
				+ "13=belladonna_dead_2,14=belladonna_dead_3",
			"0=weeds_3,1=weeds_2,2=weeds_1,3=weeds_0,4=weeds_life1,5=weeds_life2,"
				+ "6=weeds_life3,7=weeds_life4,8=cactus_0,9=cactus_1,10=cactus_2,"
				+ "11=cactus_3,12=cactus_4,13=cactus_5,14=cactus_6,15=cactus_7,"
				+ "16=cactus_life1,17=cactus_life2,18=cactus_life3,19=cactus_diseased_1,"
				+ "20=cactus_diseased_2,21=cactus_diseased_3,22=cactus_diseased_4,"
				+ "23=cactus_diseased_5,24=cactus_diseased_6,25=cactus_dead_1,"
				+ "26=cactus_dead_2,27=cactus_dead_3,28=cactus_dead_4,29=cactus_dead_5,"
				+ "30=cactus_dead_6,31=cactus_claim",
			"0=weeds_3,1=weeds_2,2=weeds_1,3=weeds_0,4=weeds_life4,5=weeds_life3,"
				+ "6=weeds_life2,7=weeds_life1,8=apple_0,9=apple_1,10=apple_2,11=apple_3,"
				+ "12=apple_4,13=apple_5,14=apple_6,15=apple_life1,16=apple_life2,17=apple_life3,"
				+ "18=apple_life4,19=apple_life5,20=apple_life6,21=apple_diseased_1,"
				+ "22=apple_diseased_2,23=apple_diseased_3,24=apple_diseased_4,25=apple_diseased_5,"
				+ "26=apple_diseased_6,27=apple_dead_1,28=apple_dead_2,29=apple_dead_3,"
				+ "30=apple_dead_4,31=apple_dead_5,32=apple_dead_6,33=apple_stump,34=apple_claim,"
				+ "35=banana_0,36=banana_1,37=banana_2,38=banana_3,39=banana_4,40=banana_5,"
				+ "41=banana_6,42=banana_life1,43=banana_life2,44=banana_life3,45=banana_life4,"
				+ "46=banana_life5,47=banana_life6,48=banana_dieased_1,49=banana_dieased_2,"
				+ "50=banana_dieased_3,51=banana_dieased_4,52=banana_dieased_5,53=banana_dieased_6,"
				+ "54=banana_dead_1,55=banana_dead_2,56=banana_dead_3,57=banana_dead_4,"
				+ "58=banana_dead_5,59=banana_dead_6,60=banana_stump,61=banana_claim,"
				+ "72=orange_0,73=orange_1,74=orange_2,75=orange_3,76=orange_4,77=orange_5,"
				+ "78=orange_6,79=orange_life1,80=orange_life2,81=orange_life3,82=orange_life4,"
				+ "83=orange_life5,84=orange_life6,85=orange_diseased_1,86=orange_diseased_2,"
				+ "87=orange_diseased_3,88=orange_diseased_4,89=orange_diseased_5,"
				+ "90=orange_diseased_6,91=orange_dead_1,92=orange_dead_2,93=orange_dead_3,"
				+ "94=orange_dead_4,95=orange_dead_5,96=orange_dead_6,97=orange_stump,"
				+ "98=orange_claim,99=curry_0,100=curry_1,101=curry_2,102=curry_3,103=curry_4,"
				+ "104=curry_5,105=curry_6,106=curry_life1,107=curry_life2,108=curry_life3,"
				+ "109=curry_life4,110=curry_life5,111=curry_life6,112=curry_diseased_1,"
				+ "113=curry_diseased_2,114=curry_diseased_3,115=curry_diseased_4,116=curry_diseased_5,"
				+ "117=curry_diseased_6,118=curry_dead_1,119=curry_dead_2,120=curry_dead_3,"
				+ "121=curry_dead_4,122=curry_dead_5,123=curry_dead_6,124=curry_stump,125=curry_claim,"
				+ "136=pineapple_0,137=pineapple_1,138=pineapple_2,139=pineapple_3,"
				+ "140=pineapple_4,141=pineapple_5,142=pineapple_6,143=pineapple_life1,"
				+ "144=pineapple_life2,145=pineapple_life3,146=pineapple_life4,147=pineapple_life5,"
				+ "148=pineapple_life6,149=pineapple_diseased_1,150=pineapple_diseased_2,"
				+ "151=pineapple_diseased_3,152=pineapple_diseased_4,153=pineapple_diseased_5,"
				+ "154=pineapple_diseased_6,155=pineapple_dead_1,156=pineapple_dead_2,"
				+ "157=pineapple_dead_3,158=pineapple_dead_4,159=pineapple_dead_5,"
				+ "160=pineapple_dead_6,161=pineapple_stump,162=pineapple_claim,"
				+ "163=papaya_0,164=papaya_1,165=papaya_2,166=papaya_3,167=papaya_4,168=papaya_5,"
				+ "169=papaya_6,170=papaya_life1,171=papaya_life2,172=papaya_life3,"
				+ "173=papaya_life4,174=papaya_life5,175=papaya_life6,176=papaya_diseased_1,"
				+ "177=papaya_diseased_2,178=papaya_diseased_3,179=papaya_diseased_4,"
				+ "180=papaya_diseased_5,181=papaya_diseased_6,182=papaya_dead_1,183=papaya_dead_2,"
				+ "184=papaya_dead_3,185=papaya_dead_4,186=papaya_dead_5,187=papaya_dead_6,"
				+ "188=papaya_stump,189=papaya_claim,200=palm_0,201=palm_1,202=palm_2,"
				+ "203=palm_3,204=palm_4,205=palm_5,206=palm_6,207=palm_life1,208=palm_life2,"
				+ "209=palm_life3,210=palm_life4,211=palm_life5,212=palm_life6,213=palm_diseased_1,"
				+ "214=palm_diseased_2,215=palm_diseased_3,216=palm_diseased_4,217=palm_diseased_5,"
				+ "218=palm_diseased_6,219=palm_dead_1,220=palm_dead_2,221=palm_dead_3,"
				+ "222=palm_dead_4,223=palm_dead_5,224=palm_dead_6,225=palm_stump,226=palm_claim",
			"0=weeds_3,1=weeds_2,2=weeds_1,3=weeds_0,4=weeds_life1,5=weeds_life2,"
				+ "6=weeds_life3,7=weeds_life4,8=spirit_0,9=spirit_1,10=spirit_2,"
				+ "11=spirit_3,12=spirit_4,13=spirit_5,14=spirit_6,15=spirit_7,16=spirit_8,"
				+ "17=spirit_9,18=spirit_10,19=spirit_11,20=spirit_life1,21=spirit_diseased_1,"
				+ "22=spirit_diseased_2,23=spirit_diseased_3,24=spirit_diseased_4,"
				+ "25=spirit_diseased_5,26=spirit_diseased_6,27=spirit_diseased_7,"
				+ "28=spirit_diseased_8,29=spirit_diseased_9,30=spirit_diseased_10,"
				+ "31=spirit_diseased_11,32=spirit_dead_1,33=spirit_dead_2,34=spirit_dead_3,"
				+ "35=spirit_dead_4,36=spirit_dead_5,37=spirit_dead_6,38=spirit_dead_7,"
				+ "39=spirit_dead_8,40=spirit_dead_9,41=spirit_dead_10,42=spirit_dead_11,"
				+ "43=spirit_dead_12,44=spirit_claim",
		)

	class Patch(

		@JvmField
		val varbit: Int,

		@JvmField
		val cycles: Int,

		@JvmField
		val category: FarmingCategory,

		@JvmField
		val place: String,

		@JvmField
		val values: Int,
	)
}
