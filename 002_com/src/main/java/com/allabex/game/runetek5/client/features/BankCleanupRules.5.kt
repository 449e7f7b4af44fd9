package com.allabex.game.runetek5.client.features

class BankCleanupRules {
    /**
     * Fills m in place and returns nothing, so the caller owns the map. Assigning a key replaces
     * any array already stored for it, so an id written again, here or by another call on the same
     * map, keeps only the last value.
     */
    private fun part4(m: HashMap<Int, IntArray>) {
        // Item id -> category ids for this id range.
        m[4573] = intArrayOf(57);
        m[4574] = intArrayOf(57);
        m[4575] = intArrayOf(57);
        m[4576] = intArrayOf(57);
        m[4577] = intArrayOf(57);
        m[4578] = intArrayOf(57);
        m[4579] = intArrayOf(57);
        // Ids missing between entries, such as 4580 to 4588, get no entry at all. A lookup for
        // them returns null, not an empty array, so callers must handle null.
        m[4589] = intArrayOf(136);
        m[4590] = intArrayOf(136);
        m[4591] = intArrayOf(136);
        // An item can sit in several categories at once. Here 4593 maps to 98, 103 and 136, so a
        // lookup yields all three, not just the first.
        m[4593] = intArrayOf(98, 103, 136);
        m[4597] = intArrayOf(136);
        m[4598] = intArrayOf(136);
        m[4601] = intArrayOf(22, 98, 136);
        m[4602] = intArrayOf(22, 98, 136);
        m[4603] = intArrayOf(136);
        m[4604] = intArrayOf(136);
        m[4605] = intArrayOf(67, 136);
        m[4606] = intArrayOf(136);
        m[4607] = intArrayOf(136);
        m[4610] = intArrayOf(22, 136);
        m[4611] = intArrayOf(136);
        m[4615] = intArrayOf(3);
        m[4616] = intArrayOf(3);
        m[4617] = intArrayOf(3);
        m[4618] = intArrayOf(3);
        m[4619] = intArrayOf(3, 71);
        m[4620] = intArrayOf(3, 71);
        m[4621] = intArrayOf(3);
        m[4622] = intArrayOf(3);
        m[4623] = intArrayOf(3);
        m[4624] = intArrayOf(3);
        m[4654] = intArrayOf(135);
        m[4655] = intArrayOf(135);
        m[4656] = intArrayOf(135);
        m[4658] = intArrayOf(135);
        m[4659] = intArrayOf(135);
        m[4660] = intArrayOf(135);
        m[4661] = intArrayOf(135);
        m[4662] = intArrayOf(135);
        m[4663] = intArrayOf(135);
        m[4664] = intArrayOf(135);
        m[4665] = intArrayOf(135);
        m[4666] = intArrayOf(135);
        m[4667] = intArrayOf(135);
        m[4668] = intArrayOf(135);
        m[4670] = intArrayOf(135);
        m[4671] = intArrayOf(135);
        m[4672] = intArrayOf(135);
        m[4673] = intArrayOf(135);
        m[4674] = intArrayOf(135);
        // 4677 lists 141 together with 45 and 67, while the neighbouring ids list only 141. The
        // extra ids are deliberate per-item data, not a pattern to extend across the range.
        m[4677] = intArrayOf(45, 67, 141);
        m[4678] = intArrayOf(141);
        m[4679] = intArrayOf(141);
        m[4680] = intArrayOf(141);
        m[4681] = intArrayOf(141);
        m[4682] = intArrayOf(141);
        m[4683] = intArrayOf(141);
        m[4684] = intArrayOf(141);
        m[4686] = intArrayOf(141);
        m[4687] = intArrayOf(141);
        m[4689] = intArrayOf(141);
        m[4691] = intArrayOf(141);
        m[4692] = intArrayOf(141);
        m[4693] = intArrayOf(141);
        m[4808] = intArrayOf(104);
        m[4809] = intArrayOf(104);
        m[4810] = intArrayOf(104);
        m[4811] = intArrayOf(104);
        m[4814] = intArrayOf(104);
        m[4815] = intArrayOf(104);
        m[4816] = intArrayOf(104);
        m[4817] = intArrayOf(104);
        m[4818] = intArrayOf(104);
        m[4829] = intArrayOf(104);
        m[4836] = intArrayOf(104);
        m[4837] = intArrayOf(104);
        m[4838] = intArrayOf(104);
        m[4839] = intArrayOf(104);
        m[5008] = intArrayOf(37);
        m[5009] = intArrayOf(37);
        m[5010] = intArrayOf(37);
        m[5011] = intArrayOf(37);
        m[5012] = intArrayOf(37);
        m[5056] = intArrayOf(134);
        m[5057] = intArrayOf(134);
        m[5058] = intArrayOf(134);
        m[5059] = intArrayOf(134);
        m[5060] = intArrayOf(134);
        m[5061] = intArrayOf(134);
        m[5062] = intArrayOf(134);
        m[5063] = intArrayOf(134);
        m[5064] = intArrayOf(134);
        m[5065] = intArrayOf(134);
        m[5066] = intArrayOf(134);
        m[5067] = intArrayOf(134);
        m[5577] = intArrayOf(62);
        m[5578] = intArrayOf(62);
        m[5579] = intArrayOf(62);
        m[5580] = intArrayOf(62);
        m[5581] = intArrayOf(62);
        m[5582] = intArrayOf(62);
        m[5583] = intArrayOf(62);
        m[5584] = intArrayOf(62);
        m[5585] = intArrayOf(62);
        m[5586] = intArrayOf(62);
        m[5587] = intArrayOf(62);
        m[5588] = intArrayOf(62);
        m[5589] = intArrayOf(62);
        m[5590] = intArrayOf(62);
        m[5591] = intArrayOf(62);
        m[5592] = intArrayOf(62);
        m[5593] = intArrayOf(62);
        m[5594] = intArrayOf(62);
        m[5595] = intArrayOf(62);
        m[5596] = intArrayOf(62);
        m[5597] = intArrayOf(62);
        m[5598] = intArrayOf(62);
        m[5599] = intArrayOf(62);
        m[5600] = intArrayOf(62);
        m[5601] = intArrayOf(62);
        m[5602] = intArrayOf(62);
        m[5603] = intArrayOf(62);
        m[5604] = intArrayOf(62);
        m[5605] = intArrayOf(62);
        // 5606 is skipped inside an otherwise continuous run of 62. Filling it in would add a
        // mapping that the data does not have.
        m[5607] = intArrayOf(62);
        m[5608] = intArrayOf(62);
        m[5609] = intArrayOf(62);
        // Each intArrayOf call makes a new array, so arrays with the same numbers are separate
        // objects. Changing one entry's array in place leaves the others as they are.
        m[6064] = intArrayOf(156);
        m[6065] = intArrayOf(129, 156);
        m[6066] = intArrayOf(129, 156);
        m[6067] = intArrayOf(129, 156);
        m[6068] = intArrayOf(129, 156);
        m[6069] = intArrayOf(129, 156);
        m[6070] = intArrayOf(129, 156);
        m[6071] = intArrayOf(156);
        m[6072] = intArrayOf(156);
        m[6073] = intArrayOf(156);
        m[6075] = intArrayOf(156);
        m[6077] = intArrayOf(156);
        m[6079] = intArrayOf(156);
        m[6081] = intArrayOf(156);
        m[6082] = intArrayOf(156);
        m[6083] = intArrayOf(156);
        m[6085] = intArrayOf(156);
        m[6086] = intArrayOf(156);
        m[6087] = intArrayOf(156);
        m[6088] = intArrayOf(156);
        m[6089] = intArrayOf(156);
        m[6090] = intArrayOf(156);
    }
}
