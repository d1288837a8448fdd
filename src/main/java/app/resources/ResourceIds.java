/*
 * Holds fixed integer tables: each STYLEABLE_n field is an ordered int array, and each
 * STYLEABLE_n_i field is an int equal to i, so STYLEABLE_n[STYLEABLE_n_i] picks one slot of that
 * array. Nothing here runs; every member is a static final field set once, and callers reach them
 * by class name because the class has no instance members. The arrays fix which values form a set
 * and in what order, while the index constants record positions in that order, not the values
 * themselves. The same int often sits at different positions in different arrays, so an index
 * constant is only meaningful next to the array its name points to.
 */
package app.resources;

/**
 * Styleable attribute arrays; each STYLEABLE_n_i constant is the position of an attribute inside STYLEABLE_n.
 */
public abstract class ResourceIds {

    /**
     * A static final int set from a literal is a compile-time constant, so javac copies the 4 into
     * every class that reads it. Changing it here leaves already-compiled callers using the old
     * number until they are rebuilt. Reading it also does not trigger initialisation of this
     * class, unlike reading any of the array fields below. Traced: STYLEABLE_30[STYLEABLE_30_4] is
     * STYLEABLE_30[4], the fifth slot counting from 0, which holds 16843039.
     */
    public static final int STYLEABLE_30_4 = 4;
    /**
     * Picks slot 2 of the ten-slot STYLEABLE_78, which holds 16843193. The index is valid only for
     * that array; applying it to a different one reads whatever that array keeps at position 2,
     * which is in general a different value.
     */
    public static final int STYLEABLE_78_2 = 2;
    /**
     * Selects slot 8 of STYLEABLE_119, whose 30 slots run from index 0 to 29; slot 8 holds
     * 2130969281.
     */
    public static final int STYLEABLE_119_8 = 8;
    /**
     * Holds the same number 8 as STYLEABLE_119_8 on the line above, but the two are not
     * interchangeable: STYLEABLE_131[8] is 16843107, whereas STYLEABLE_119[8] is 2130969281. Equal
     * index values say nothing about the values they select.
     */
    public static final int STYLEABLE_131_8 = 8;
    /**
     * STYLEABLE_133 has 74 slots, indices 0 to 73, so 44 is in range; STYLEABLE_133[44] is
     * 2130969192.
     */
    public static final int STYLEABLE_133_44 = 44;

    /**
     * The declarations are grouped in blocks that mix indices from several arrays, but each
     * constant is independent and holds only its literal. Moving a line to another block, or
     * reordering blocks, changes no value and no caller's behaviour.
     */
    public static final int STYLEABLE_30_5 = 5;
    public static final int STYLEABLE_78_3 = 3;
    public static final int STYLEABLE_119_9 = 9;
    public static final int STYLEABLE_131_9 = 9;
    public static final int STYLEABLE_133_45 = 45;

    public static final int STYLEABLE_30_6 = 6;
    public static final int STYLEABLE_78_4 = 4;
    public static final int STYLEABLE_119_10 = 10;
    public static final int STYLEABLE_131_10 = 10;
    public static final int STYLEABLE_133_46 = 46;

    public static final int STYLEABLE_30_7 = 7;
    public static final int STYLEABLE_78_5 = 5;
    public static final int STYLEABLE_119_11 = 11;
    /**
     * Slot 12 of STYLEABLE_131 holds 2130969155. The same value also appears in STYLEABLE_18, but
     * at index 16, which shows why each array needs its own index constants instead of a single
     * index per value.
     */
    public static final int STYLEABLE_131_12 = 12;
    public static final int STYLEABLE_133_47 = 47;

    public static final int STYLEABLE_30_8 = 8;
    public static final int STYLEABLE_78_6 = 6;
    public static final int STYLEABLE_119_12 = 12;
    /**
     * STYLEABLE_131[14] is 2130969837. In STYLEABLE_18 that same value sits at index 20, so the
     * index here cannot be used to locate it there.
     */
    public static final int STYLEABLE_131_14 = 14;
    public static final int STYLEABLE_133_48 = 48;

    public static final int STYLEABLE_30_9 = 9;
    public static final int STYLEABLE_78_7 = 7;
    public static final int STYLEABLE_119_13 = 13;
    public static final int STYLEABLE_133_49 = 49;

    public static final int STYLEABLE_30_10 = 10;
    /**
     * First slot of the seven-slot STYLEABLE_74, holding 16843296. The constants for this array
     * cover every index from 0 to 6.
     */
    public static final int STYLEABLE_74_0 = 0;
    public static final int STYLEABLE_78_8 = 8;
    public static final int STYLEABLE_119_14 = 14;
    /**
     * STYLEABLE_132 holds one value, 2130969890, so 0 is its only valid index. Any larger index
     * would throw ArrayIndexOutOfBoundsException.
     */
    public static final int STYLEABLE_132_0 = 0;
    public static final int STYLEABLE_133_50 = 50;

    /**
     * STYLEABLE_21[1] is 2130969195. Slot 0 of that array, 16843065, is still reachable by a plain
     * literal index.
     */
    public static final int STYLEABLE_21_1 = 1;
    public static final int STYLEABLE_30_11 = 11;
    public static final int STYLEABLE_74_1 = 1;
    public static final int STYLEABLE_78_9 = 9;
    public static final int STYLEABLE_119_15 = 15;
    public static final int STYLEABLE_133_51 = 51;

    public static final int STYLEABLE_21_2 = 2;
    public static final int STYLEABLE_30_12 = 12;
    public static final int STYLEABLE_74_2 = 2;
    public static final int STYLEABLE_119_16 = 16;
    /**
     * Slot 0 of STYLEABLE_133, holding 16842766. The constants for STYLEABLE_133 are split across
     * many blocks; all of them index the same 74-slot array.
     */
    public static final int STYLEABLE_133_0 = 0;
    public static final int STYLEABLE_133_52 = 52;

    public static final int STYLEABLE_21_3 = 3;
    public static final int STYLEABLE_30_13 = 13;
    public static final int STYLEABLE_74_3 = 3;
    public static final int STYLEABLE_119_17 = 17;
    public static final int STYLEABLE_133_1 = 1;
    public static final int STYLEABLE_133_53 = 53;

    public static final int STYLEABLE_21_4 = 4;
    public static final int STYLEABLE_30_14 = 14;
    public static final int STYLEABLE_74_4 = 4;
    /**
     * STYLEABLE_80[0] is 16843015. That value is also slot 0 of STYLEABLE_38, so here position and
     * value happen to line up in two arrays.
     */
    public static final int STYLEABLE_80_0 = 0;
    public static final int STYLEABLE_119_18 = 18;
    public static final int STYLEABLE_133_2 = 2;
    public static final int STYLEABLE_133_54 = 54;

    public static final int STYLEABLE_21_5 = 5;
    public static final int STYLEABLE_30_15 = 15;
    public static final int STYLEABLE_74_5 = 5;
    public static final int STYLEABLE_80_1 = 1;
    public static final int STYLEABLE_119_19 = 19;
    public static final int STYLEABLE_133_3 = 3;
    public static final int STYLEABLE_133_55 = 55;

    public static final int STYLEABLE_21_6 = 6;
    public static final int STYLEABLE_30_16 = 16;
    /**
     * STYLEABLE_49[0] is 2130968691. STYLEABLE_51 holds only that same value, so STYLEABLE_51_0
     * and this constant both equal 0 and both select 2130968691, but from two separate arrays.
     */
    public static final int STYLEABLE_49_0 = 0;
    public static final int STYLEABLE_74_6 = 6;
    public static final int STYLEABLE_80_2 = 2;
    public static final int STYLEABLE_119_20 = 20;
    public static final int STYLEABLE_133_4 = 4;
    public static final int STYLEABLE_133_56 = 56;

    public static final int STYLEABLE_21_7 = 7;
    public static final int STYLEABLE_30_17 = 17;
    public static final int STYLEABLE_49_1 = 1;
    public static final int STYLEABLE_80_3 = 3;
    public static final int STYLEABLE_119_21 = 21;
    public static final int STYLEABLE_133_5 = 5;
    public static final int STYLEABLE_133_57 = 57;

    public static final int STYLEABLE_21_8 = 8;
    public static final int STYLEABLE_30_18 = 18;
    /**
     * First of the indices into the 22-slot STYLEABLE_75; slot 0 holds 16842964, the same value
     * found at slot 0 of STYLEABLE_11.
     */
    public static final int STYLEABLE_75_0 = 0;
    public static final int STYLEABLE_80_4 = 4;
    /**
     * STYLEABLE_108 has a single slot holding 2130969436. That value is slot 1 of STYLEABLE_34,
     * which is reached with STYLEABLE_34_1, not with this index.
     */
    public static final int STYLEABLE_108_0 = 0;
    public static final int STYLEABLE_119_22 = 22;
    public static final int STYLEABLE_133_6 = 6;
    public static final int STYLEABLE_133_58 = 58;

    public static final int STYLEABLE_21_9 = 9;
    public static final int STYLEABLE_30_19 = 19;
    /**
     * Slot 0 of the 17-slot STYLEABLE_50, holding 16842766. The constants for STYLEABLE_50 run 0
     * to 12 and then 15 and 16.
     */
    public static final int STYLEABLE_50_0 = 0;
    public static final int STYLEABLE_75_1 = 1;
    /**
     * STYLEABLE_80[6] is 2130968774. Indices into STYLEABLE_80 are contiguous, so slot 5 sits
     * directly before this one at position 5.
     */
    public static final int STYLEABLE_80_6 = 6;
    public static final int STYLEABLE_119_23 = 23;
    public static final int STYLEABLE_133_7 = 7;
    public static final int STYLEABLE_133_59 = 59;

    public static final int STYLEABLE_30_20 = 20;
    public static final int STYLEABLE_50_1 = 1;
    public static final int STYLEABLE_75_2 = 2;
    public static final int STYLEABLE_80_7 = 7;
    /**
     * STYLEABLE_109 has two slots; index 0 gives 2130969492, and STYLEABLE_109_1 gives 2130970005.
     */
    public static final int STYLEABLE_109_0 = 0;
    public static final int STYLEABLE_119_24 = 24;
    public static final int STYLEABLE_133_8 = 8;
    public static final int STYLEABLE_133_60 = 60;

    public static final int STYLEABLE_30_21 = 21;
    public static final int STYLEABLE_50_2 = 2;
    public static final int STYLEABLE_75_3 = 3;
    public static final int STYLEABLE_80_8 = 8;
    public static final int STYLEABLE_109_1 = 1;
    public static final int STYLEABLE_119_25 = 25;
    public static final int STYLEABLE_133_9 = 9;
    public static final int STYLEABLE_133_61 = 61;

    public static final int STYLEABLE_30_22 = 22;
    public static final int STYLEABLE_50_3 = 3;
    public static final int STYLEABLE_75_4 = 4;
    public static final int STYLEABLE_80_9 = 9;
    public static final int STYLEABLE_119_26 = 26;
    public static final int STYLEABLE_133_10 = 10;
    /**
     * Slot 64 of STYLEABLE_133 holds 2130969755. Slots 62 and 63 of the same array hold 2130969694
     * and 2130969702, a pair that also appears together in several other arrays.
     */
    public static final int STYLEABLE_133_64 = 64;

    /**
     * STYLEABLE_24[0] is 16843039, the same value that STYLEABLE_30_4 selects from STYLEABLE_30.
     * The value is shared, but the positions differ: 0 here, 4 there.
     */
    public static final int STYLEABLE_24_0 = 0;
    public static final int STYLEABLE_30_23 = 23;
    public static final int STYLEABLE_50_4 = 4;
    public static final int STYLEABLE_75_5 = 5;
    /**
     * Last slot of the eleven-slot STYLEABLE_80, holding 2130970002. The same value is slot 1 of
     * STYLEABLE_83 and the only slot of STYLEABLE_128, so one value has three different indices
     * depending on the array.
     */
    public static final int STYLEABLE_80_10 = 10;
    public static final int STYLEABLE_119_27 = 27;
    public static final int STYLEABLE_133_11 = 11;
    public static final int STYLEABLE_133_65 = 65;

    public static final int STYLEABLE_24_1 = 1;
    public static final int STYLEABLE_30_24 = 24;
    public static final int STYLEABLE_50_5 = 5;
    public static final int STYLEABLE_75_6 = 6;
    /**
     * STYLEABLE_111[0] is 16842948, which is also the first slot of STYLEABLE_39, STYLEABLE_40 and
     * STYLEABLE_67 and the only slot of STYLEABLE_142.
     */
    public static final int STYLEABLE_111_0 = 0;
    public static final int STYLEABLE_119_28 = 28;
    public static final int STYLEABLE_133_12 = 12;
    public static final int STYLEABLE_133_66 = 66;

    public static final int STYLEABLE_24_2 = 2;
    public static final int STYLEABLE_30_25 = 25;
    public static final int STYLEABLE_50_6 = 6;
    public static final int STYLEABLE_75_7 = 7;
    public static final int STYLEABLE_119_29 = 29;
    public static final int STYLEABLE_133_13 = 13;
    public static final int STYLEABLE_133_67 = 67;

    public static final int STYLEABLE_24_3 = 3;
    public static final int STYLEABLE_30_26 = 26;
    public static final int STYLEABLE_50_7 = 7;
    public static final int STYLEABLE_75_8 = 8;
    public static final int STYLEABLE_133_14 = 14;
    public static final int STYLEABLE_133_68 = 68;

    public static final int STYLEABLE_24_4 = 4;
    public static final int STYLEABLE_30_27 = 27;
    public static final int STYLEABLE_50_8 = 8;
    public static final int STYLEABLE_75_9 = 9;
    /**
     * STYLEABLE_83 has two slots; index 0 gives 2130968741. In STYLEABLE_80 that same value is at
     * index 5, and in STYLEABLE_38 at index 2.
     */
    public static final int STYLEABLE_83_0 = 0;
    /**
     * STYLEABLE_113 has one slot, 2130968698, so this is its only usable index.
     */
    public static final int STYLEABLE_113_0 = 0;
    public static final int STYLEABLE_133_15 = 15;
    public static final int STYLEABLE_133_69 = 69;

    public static final int STYLEABLE_24_5 = 5;
    public static final int STYLEABLE_30_28 = 28;
    public static final int STYLEABLE_50_9 = 9;
    public static final int STYLEABLE_75_10 = 10;
    public static final int STYLEABLE_83_1 = 1;
    /**
     * Slot 0 of the ten-slot STYLEABLE_121, holding 16843039. Its constants cover every index 0 to
     * 9, with 9 reaching 2130969702.
     */
    public static final int STYLEABLE_121_0 = 0;
    public static final int STYLEABLE_133_16 = 16;
    public static final int STYLEABLE_133_70 = 70;

    public static final int STYLEABLE_24_6 = 6;
    public static final int STYLEABLE_30_29 = 29;
    public static final int STYLEABLE_50_10 = 10;
    public static final int STYLEABLE_75_11 = 11;
    public static final int STYLEABLE_121_1 = 1;
    public static final int STYLEABLE_133_17 = 17;
    public static final int STYLEABLE_133_71 = 71;

    public static final int STYLEABLE_24_7 = 7;
    public static final int STYLEABLE_30_30 = 30;
    public static final int STYLEABLE_50_11 = 11;
    public static final int STYLEABLE_75_12 = 12;
    /**
     * STYLEABLE_84[0] is 2130969694, and STYLEABLE_84_1 gives 2130969702. The same two values end
     * STYLEABLE_121, at indices 8 and 9, and appear in STYLEABLE_24 at 21 and 22.
     */
    public static final int STYLEABLE_84_0 = 0;
    public static final int STYLEABLE_121_2 = 2;
    public static final int STYLEABLE_133_18 = 18;
    public static final int STYLEABLE_133_72 = 72;

    public static final int STYLEABLE_24_8 = 8;
    public static final int STYLEABLE_30_31 = 31;
    public static final int STYLEABLE_50_12 = 12;
    public static final int STYLEABLE_75_13 = 13;
    public static final int STYLEABLE_84_1 = 1;
    /**
     * Slot 0 of the ten-slot STYLEABLE_116, holding 2130968937. The constants for STYLEABLE_116
     * cover every index 0 to 9.
     */
    public static final int STYLEABLE_116_0 = 0;
    public static final int STYLEABLE_121_3 = 3;
    public static final int STYLEABLE_133_19 = 19;
    /**
     * Highest valid index of STYLEABLE_133, since the array has 74 slots; STYLEABLE_133[73] is
     * 2130969790. Adding a value to the end of that array would need a new constant of 74 to reach
     * it.
     */
    public static final int STYLEABLE_133_73 = 73;

    public static final int STYLEABLE_24_9 = 9;
    public static final int STYLEABLE_30_32 = 32;
    /**
     * STYLEABLE_50[15] is 2130969716, the second-to-last slot; STYLEABLE_50_16 then reaches the
     * last slot, 2130970000.
     */
    public static final int STYLEABLE_50_15 = 15;
    public static final int STYLEABLE_75_14 = 14;
    public static final int STYLEABLE_116_1 = 1;
    public static final int STYLEABLE_121_4 = 4;
    public static final int STYLEABLE_133_20 = 20;

    public static final int STYLEABLE_24_10 = 10;
    public static final int STYLEABLE_30_33 = 33;
    public static final int STYLEABLE_50_16 = 16;
    public static final int STYLEABLE_75_15 = 15;
    public static final int STYLEABLE_116_2 = 2;
    public static final int STYLEABLE_121_5 = 5;
    public static final int STYLEABLE_133_21 = 21;
    /**
     * STYLEABLE_134 has three slots: 16842804, 2130969065 and 2130969066, reached by this constant
     * and the two that follow in later blocks.
     */
    public static final int STYLEABLE_134_0 = 0;

    public static final int STYLEABLE_24_11 = 11;
    public static final int STYLEABLE_30_34 = 34;
    public static final int STYLEABLE_75_16 = 16;
    /**
     * STYLEABLE_86[0] is 16843958. STYLEABLE_87 also has three slots and the same last two values,
     * but its slot 0 holds 16842804 instead.
     */
    public static final int STYLEABLE_86_0 = 0;
    public static final int STYLEABLE_116_3 = 3;
    public static final int STYLEABLE_121_6 = 6;
    public static final int STYLEABLE_133_22 = 22;
    public static final int STYLEABLE_134_1 = 1;

    public static final int STYLEABLE_24_12 = 12;
    public static final int STYLEABLE_30_35 = 35;
    public static final int STYLEABLE_51_0 = 0;
    /**
     * STYLEABLE_75[19] is 2130969775, and STYLEABLE_75_20 gives the next slot, 2130969776; that
     * adjacent pair also appears in STYLEABLE_117, STYLEABLE_114 and STYLEABLE_79.
     */
    public static final int STYLEABLE_75_19 = 19;
    public static final int STYLEABLE_86_1 = 1;
    public static final int STYLEABLE_116_4 = 4;
    public static final int STYLEABLE_121_7 = 7;
    public static final int STYLEABLE_133_23 = 23;
    public static final int STYLEABLE_134_2 = 2;

    public static final int STYLEABLE_24_13 = 13;
    public static final int STYLEABLE_30_36 = 36;
    public static final int STYLEABLE_75_20 = 20;
    public static final int STYLEABLE_86_2 = 2;
    public static final int STYLEABLE_116_5 = 5;
    public static final int STYLEABLE_121_8 = 8;
    public static final int STYLEABLE_133_24 = 24;

    public static final int STYLEABLE_24_14 = 14;
    public static final int STYLEABLE_30_37 = 37;
    public static final int STYLEABLE_75_21 = 21;
    public static final int STYLEABLE_116_6 = 6;
    public static final int STYLEABLE_121_9 = 9;
    public static final int STYLEABLE_133_25 = 25;

    public static final int STYLEABLE_24_15 = 15;
    public static final int STYLEABLE_30_39 = 39;
    /**
     * STYLEABLE_87[0] is 16842804, whereas STYLEABLE_86_0, also equal to 0, yields 16843958 from
     * its own array. Both arrays keep 16844159 at index 1 and 2130969378 at index 2.
     */
    public static final int STYLEABLE_87_0 = 0;
    public static final int STYLEABLE_116_7 = 7;
    public static final int STYLEABLE_133_26 = 26;
    /**
     * First slot of the nine-slot STYLEABLE_136, holding 16842804. The constants for STYLEABLE_136
     * run through every index up to 8, which holds 2130969715.
     */
    public static final int STYLEABLE_136_0 = 0;

    public static final int STYLEABLE_24_16 = 16;
    public static final int STYLEABLE_30_40 = 40;
    /**
     * STYLEABLE_76[0] is 16842766. That array has four slots, all covered by the constants 0 to 3.
     */
    public static final int STYLEABLE_76_0 = 0;
    public static final int STYLEABLE_87_1 = 1;
    public static final int STYLEABLE_116_8 = 8;
    public static final int STYLEABLE_133_27 = 27;
    public static final int STYLEABLE_136_1 = 1;

    public static final int STYLEABLE_24_17 = 17;
    public static final int STYLEABLE_30_41 = 41;
    /**
     * STYLEABLE_55 has three slots, and its constants 0, 1 and 2 select 16843017, 16843264 and
     * 2130969168 in that order.
     */
    public static final int STYLEABLE_55_0 = 0;
    public static final int STYLEABLE_76_1 = 1;
    public static final int STYLEABLE_87_2 = 2;
    public static final int STYLEABLE_116_9 = 9;
    public static final int STYLEABLE_133_28 = 28;
    public static final int STYLEABLE_136_2 = 2;

    /**
     * Slot 0 of the nine-slot STYLEABLE_11, holding 16842964. Its constants run 0 to 8, so each
     * slot has a name.
     */
    public static final int STYLEABLE_11_0 = 0;
    public static final int STYLEABLE_24_18 = 18;
    public static final int STYLEABLE_55_1 = 1;
    public static final int STYLEABLE_76_2 = 2;
    public static final int STYLEABLE_133_29 = 29;
    public static final int STYLEABLE_136_3 = 3;

    public static final int STYLEABLE_11_1 = 1;
    public static final int STYLEABLE_24_19 = 19;
    public static final int STYLEABLE_55_2 = 2;
    public static final int STYLEABLE_76_3 = 3;
    /**
     * STYLEABLE_88[0] is 2130968668, a value that many arrays list, each at its own position: for
     * example index 1 in STYLEABLE_77 and index 3 in STYLEABLE_24.
     */
    public static final int STYLEABLE_88_0 = 0;
    public static final int STYLEABLE_133_30 = 30;
    public static final int STYLEABLE_136_4 = 4;

    public static final int STYLEABLE_11_2 = 2;
    public static final int STYLEABLE_24_20 = 20;
    /**
     * STYLEABLE_32 holds three values, 2130969231, 2130969233 and 2130969234, reached by this
     * constant and the two after it.
     */
    public static final int STYLEABLE_32_0 = 0;
    public static final int STYLEABLE_88_1 = 1;
    /**
     * STYLEABLE_118[2] is 16843840. The constants for STYLEABLE_118 run from 2 to 6, and slots 0,
     * 1 and 7 are reached only with literal indices.
     */
    public static final int STYLEABLE_118_2 = 2;
    public static final int STYLEABLE_133_31 = 31;
    public static final int STYLEABLE_136_5 = 5;

    public static final int STYLEABLE_11_3 = 3;
    public static final int STYLEABLE_24_21 = 21;
    public static final int STYLEABLE_32_1 = 1;
    /**
     * STYLEABLE_77[1] is 2130968668; the constants for STYLEABLE_77 run 1 to 5 and then 7 to 10.
     */
    public static final int STYLEABLE_77_1 = 1;
    public static final int STYLEABLE_88_2 = 2;
    public static final int STYLEABLE_118_3 = 3;
    public static final int STYLEABLE_133_32 = 32;
    public static final int STYLEABLE_136_6 = 6;

    public static final int STYLEABLE_11_4 = 4;
    /**
     * Last slot of the 24-slot STYLEABLE_24, holding 2130969707. The slot before it, 22, holds
     * 2130969702 and is reached only with a literal index.
     */
    public static final int STYLEABLE_24_23 = 23;
    public static final int STYLEABLE_32_2 = 2;
    public static final int STYLEABLE_77_2 = 2;
    public static final int STYLEABLE_118_4 = 4;
    public static final int STYLEABLE_133_33 = 33;
    public static final int STYLEABLE_136_7 = 7;

    public static final int STYLEABLE_11_5 = 5;
    public static final int STYLEABLE_77_3 = 3;
    /**
     * STYLEABLE_89 has five slots, all covered by constants 0 to 4; index 0 gives 2130969398.
     */
    public static final int STYLEABLE_89_0 = 0;
    public static final int STYLEABLE_118_5 = 5;
    public static final int STYLEABLE_133_34 = 34;
    public static final int STYLEABLE_136_8 = 8;

    public static final int STYLEABLE_11_6 = 6;
    /**
     * STYLEABLE_33 has two slots; index 0 gives 2130968823 and index 1 gives 2130968826.
     */
    public static final int STYLEABLE_33_0 = 0;
    public static final int STYLEABLE_77_4 = 4;
    public static final int STYLEABLE_89_1 = 1;
    public static final int STYLEABLE_118_6 = 6;
    public static final int STYLEABLE_133_35 = 35;

    public static final int STYLEABLE_11_7 = 7;
    public static final int STYLEABLE_33_1 = 1;
    public static final int STYLEABLE_77_5 = 5;
    public static final int STYLEABLE_89_2 = 2;
    /**
     * STYLEABLE_131[0] is 16842901. That same value is slot 1 of STYLEABLE_30, reached there with
     * a literal 1.
     */
    public static final int STYLEABLE_131_0 = 0;
    public static final int STYLEABLE_133_36 = 36;

    public static final int STYLEABLE_11_8 = 8;
    public static final int STYLEABLE_77_7 = 7;
    public static final int STYLEABLE_89_3 = 3;
    /**
     * STYLEABLE_119[0] is 16842766. The constants for STYLEABLE_119 start here and continue from 2
     * to 29 in the blocks above.
     */
    public static final int STYLEABLE_119_0 = 0;
    public static final int STYLEABLE_131_1 = 1;
    public static final int STYLEABLE_133_37 = 37;

    /**
     * Slot 0 of the eleven-slot STYLEABLE_28, holding 2130968763.
     */
    public static final int STYLEABLE_28_0 = 0;
    /**
     * STYLEABLE_34 has three slots, 2130968824, 2130969436 and 2130969692, selected by this
     * constant and the two after it.
     */
    public static final int STYLEABLE_34_0 = 0;
    public static final int STYLEABLE_77_8 = 8;
    public static final int STYLEABLE_89_4 = 4;
    public static final int STYLEABLE_119_2 = 2;
    public static final int STYLEABLE_131_2 = 2;
    public static final int STYLEABLE_133_38 = 38;

    public static final int STYLEABLE_34_1 = 1;
    public static final int STYLEABLE_77_9 = 9;
    public static final int STYLEABLE_119_3 = 3;
    public static final int STYLEABLE_131_3 = 3;
    public static final int STYLEABLE_133_39 = 39;

    /**
     * STYLEABLE_13 has three consecutive values, 2130969369 to 2130969371, at indices 0 to 2.
     */
    public static final int STYLEABLE_13_0 = 0;
    public static final int STYLEABLE_34_2 = 2;
    public static final int STYLEABLE_77_10 = 10;
    public static final int STYLEABLE_119_4 = 4;
    public static final int STYLEABLE_131_4 = 4;
    public static final int STYLEABLE_133_40 = 40;

    public static final int STYLEABLE_13_1 = 1;
    /**
     * STYLEABLE_30[0] is 16842804. That value is also slot 0 of STYLEABLE_17, STYLEABLE_18,
     * STYLEABLE_87, STYLEABLE_134 and STYLEABLE_136.
     */
    public static final int STYLEABLE_30_0 = 0;
    public static final int STYLEABLE_119_5 = 5;
    public static final int STYLEABLE_131_5 = 5;
    public static final int STYLEABLE_133_41 = 41;

    public static final int STYLEABLE_13_2 = 2;
    public static final int STYLEABLE_30_1 = 1;
    /**
     * STYLEABLE_78[0] is 16843191; the constants for STYLEABLE_78 cover all ten slots, from 0 to
     * 9.
     */
    public static final int STYLEABLE_78_0 = 0;
    public static final int STYLEABLE_119_6 = 6;
    public static final int STYLEABLE_131_6 = 6;
    public static final int STYLEABLE_133_42 = 42;

    public static final int STYLEABLE_30_3 = 3;
    public static final int STYLEABLE_78_1 = 1;
    public static final int STYLEABLE_119_7 = 7;
    public static final int STYLEABLE_131_7 = 7;
    /**
     * Last index constant declared. After this, every field is an array, and unlike the ints
     * above, these are read at run time rather than copied into callers.
     */
    public static final int STYLEABLE_133_43 = 43;

    /**
     * A final array field fixes only the reference; callers share this one array object, so an
     * element assigned by any code is seen by every later reader. Reading it triggers
     * initialisation of the class, which builds every array field in declaration order. None
     * refers to another, so that order changes no contents. This array lists 29 values in
     * ascending order.
     */
    public static final int[] STYLEABLE_1 = new int[] {
            2130968659,
            2130968666,
            2130968667,
            2130968919,
            2130968920,
            2130968921,
            2130968922,
            2130968923,
            2130968924,
            2130968980,
            2130969011,
            2130969012,
            2130969049,
            2130969190,
            2130969198,
            2130969204,
            2130969205,
            2130969209,
            2130969229,
            2130969254,
            2130969397,
            2130969552,
            2130969613,
            2130969632,
            2130969633,
            2130969783,
            2130969787,
            2130969937,
            2130969951
    };

    /**
     * Single-slot array; index 0 is its only valid position. STYLEABLE_69 and STYLEABLE_102 also
     * start with the same value, 16842931.
     */
    public static final int[] STYLEABLE_2 = new int[] {
            16842931
    };

    /**
     * Holds only 16843071. STYLEABLE_27 keeps that same value at index 0 and STYLEABLE_39 keeps it
     * at index 11.
     */
    public static final int[] STYLEABLE_3 = new int[] {
            16843071
    };

    /**
     * Length zero: any index throws ArrayIndexOutOfBoundsException, and a loop over it runs no
     * times. Each evaluation of new int[0] makes a separate object, so this field and STYLEABLE_14
     * are distinct even though both are empty.
     */
    public static final int[] STYLEABLE_4 = new int[0];

    /**
     * Starts with the same two values as STYLEABLE_1, 2130968659 and 2130968666, and ends with the
     * same value, 2130969951. The shared values keep indices 0 and 1 in both arrays, but the last
     * value is at index 5 here and 28 there.
     */
    public static final int[] STYLEABLE_5 = new int[] {
            2130968659,
            2130968666,
            2130968834,
            2130969190,
            2130969787,
            2130969951
    };

    /**
     * Two values; no index constants name its slots, so callers use 0 and 1 directly.
     */
    public static final int[] STYLEABLE_6 = new int[] {
            2130969082,
            2130969236
    };

    /**
     * Eight values in ascending order, starting with 16842994. The same value is slot 1 of
     * STYLEABLE_129 and of STYLEABLE_143.
     */
    public static final int[] STYLEABLE_7 = new int[] {
            16842994,
            2130968734,
            2130968737,
            2130969385,
            2130969386,
            2130969547,
            2130969720,
            2130969728
    };

    /**
     * Same six values in the same order as STYLEABLE_124, but the two fields are separate arrays:
     * == between them is false, while java.util.Arrays.equals is true. Changing an element of one
     * leaves the other unchanged.
     */
    public static final int[] STYLEABLE_8 = new int[] {
            16843036,
            16843156,
            16843157,
            16843158,
            16843532,
            16843533
    };

    /**
     * Two values; its second, 16843161, is the first value of STYLEABLE_10 and the only value of
     * STYLEABLE_125.
     */
    public static final int[] STYLEABLE_9 = new int[] {
            16842960,
            16843161
    };

    /**
     * Four values beginning with 16843161; slots 1 to 3 hold three consecutive values, 16843849 to
     * 16843851.
     */
    public static final int[] STYLEABLE_10 = new int[] {
            16843161,
            16843849,
            16843850,
            16843851
    };

    /**
     * Nine values, every slot named by STYLEABLE_11_0 to STYLEABLE_11_8. For example,
     * STYLEABLE_11_3 selects 2130969049, a value that is at index 0 in STYLEABLE_47 and index 1 in
     * STYLEABLE_48.
     */
    public static final int[] STYLEABLE_11 = new int[] {
            16842964,
            16843919,
            16844096,
            2130969049,
            2130969083,
            2130969374,
            2130969375,
            2130969376,
            2130969773
    };

    public static final int[] STYLEABLE_12 = new int[] {
            2130969764,
            2130969765,
            2130969769,
            2130969770
    };

    /**
     * Three consecutive values, indexed by STYLEABLE_13_0 to STYLEABLE_13_2.
     */
    public static final int[] STYLEABLE_13 = new int[] {
            2130969369,
            2130969370,
            2130969371
    };

    /**
     * Empty, like STYLEABLE_4: it has no valid index, and its length is 0.
     */
    public static final int[] STYLEABLE_14 = new int[0];

    public static final int[] STYLEABLE_15 = new int[] {
            16843033,
            2130969751,
            2130969934,
            2130969935
    };

    public static final int[] STYLEABLE_16 = new int[] {
            16843074,
            2130969928,
            2130969929,
            2130969930
    };

    /**
     * Seven values, all from the lower of the two numeric ranges that occur in these tables; its
     * slot 0, 16842804, begins several other arrays.
     */
    public static final int[] STYLEABLE_17 = new int[] {
            16842804,
            16843117,
            16843118,
            16843119,
            16843120,
            16843666,
            16843667
    };

    /**
     * 22 values, indices 0 to 21. Its last four values also appear in STYLEABLE_131, at indices 12
     * to 15 there against 16, 17, 20 and 21 here.
     */
    public static final int[] STYLEABLE_18 = new int[] {
            16842804,
            2130968652,
            2130968653,
            2130968654,
            2130968655,
            2130968656,
            2130969027,
            2130969028,
            2130969029,
            2130969030,
            2130969032,
            2130969033,
            2130969034,
            2130969035,
            2130969053,
            2130969117,
            2130969155,
            2130969164,
            2130969284,
            2130969378,
            2130969837,
            2130969895
    };

    /**
     * 127 values, indices 0 to 126, the longest array here. Its first two values sit below
     * 2130968579, and the rest rise from there in ascending order.
     */
    public static final int[] STYLEABLE_19 = new int[] {
            16842839,
            16842926,
            2130968579,
            2130968580,
            2130968581,
            2130968582,
            2130968583,
            2130968584,
            2130968585,
            2130968586,
            2130968587,
            2130968588,
            2130968589,
            2130968590,
            2130968591,
            2130968593,
            2130968594,
            2130968595,
            2130968596,
            2130968597,
            2130968598,
            2130968599,
            2130968600,
            2130968601,
            2130968602,
            2130968603,
            2130968604,
            2130968605,
            2130968606,
            2130968607,
            2130968608,
            2130968609,
            2130968610,
            2130968611,
            2130968617,
            2130968621,
            2130968622,
            2130968623,
            2130968624,
            2130968650,
            2130968707,
            2130968726,
            2130968727,
            2130968728,
            2130968729,
            2130968730,
            2130968739,
            2130968740,
            2130968780,
            2130968791,
            2130968847,
            2130968848,
            2130968849,
            2130968851,
            2130968852,
            2130968853,
            2130968854,
            2130968879,
            2130968881,
            2130968903,
            2130968934,
            2130969002,
            2130969007,
            2130969008,
            2130969017,
            2130969022,
            2130969040,
            2130969041,
            2130969045,
            2130969046,
            2130969048,
            2130969204,
            2130969223,
            2130969381,
            2130969382,
            2130969383,
            2130969384,
            2130969387,
            2130969388,
            2130969389,
            2130969390,
            2130969391,
            2130969392,
            2130969393,
            2130969394,
            2130969395,
            2130969583,
            2130969584,
            2130969585,
            2130969612,
            2130969614,
            2130969640,
            2130969642,
            2130969643,
            2130969644,
            2130969682,
            2130969687,
            2130969689,
            2130969690,
            2130969739,
            2130969740,
            2130969799,
            2130969860,
            2130969862,
            2130969863,
            2130969864,
            2130969866,
            2130969867,
            2130969868,
            2130969869,
            2130969881,
            2130969882,
            2130969954,
            2130969955,
            2130969957,
            2130969958,
            2130970008,
            2130970023,
            2130970024,
            2130970025,
            2130970026,
            2130970027,
            2130970028,
            2130970029,
            2130970030,
            2130970031,
            2130970032
    };

    /**
     * 27 values. Slots 2 to 6 and 7 to 17 hold runs of consecutive numbers, separated by a gap at
     * 2130968675.
     */
    public static final int[] STYLEABLE_20 = new int[] {
            2130968648,
            2130968660,
            2130968670,
            2130968671,
            2130968672,
            2130968673,
            2130968674,
            2130968676,
            2130968677,
            2130968678,
            2130968679,
            2130968680,
            2130968681,
            2130968682,
            2130968683,
            2130968684,
            2130968685,
            2130968686,
            2130969206,
            2130969207,
            2130969283,
            2130969458,
            2130969463,
            2130969560,
            2130969562,
            2130970006,
            2130970007
    };

    /**
     * Ten values, indexed by STYLEABLE_21_1 to STYLEABLE_21_9; slot 0, 16843065, has no named
     * constant.
     */
    public static final int[] STYLEABLE_21 = new int[] {
            16843065,
            2130969195,
            2130969230,
            2130969235,
            2130969491,
            2130969708,
            2130969710,
            2130969966,
            2130969969,
            2130969976
    };

    /**
     * 17 values. Slots 4 to 10 form a run of consecutive values from 2130969101 to 2130969107.
     */
    public static final int[] STYLEABLE_22 = new int[] {
            2130968619,
            2130968668,
            2130969049,
            2130969101,
            2130969102,
            2130969103,
            2130969104,
            2130969105,
            2130969106,
            2130969107,
            2130969199,
            2130969485,
            2130969551,
            2130969575,
            2130969577,
            2130969578,
            2130969665
    };

    public static final int[] STYLEABLE_23 = new int[] {
            16843072,
            2130968909,
            2130969248,
            2130969694,
            2130969702
    };

    /**
     * 24 values. Slots 14 to 20 repeat values that also start STYLEABLE_61, but at higher
     * positions: 2130969405 is index 14 here and index 0 there.
     */
    public static final int[] STYLEABLE_24 = new int[] {
            16843039,
            16843040,
            16843840,
            2130968668,
            2130968693,
            2130968694,
            2130968695,
            2130968696,
            2130968697,
            2130968699,
            2130968700,
            2130968701,
            2130968702,
            2130969172,
            2130969405,
            2130969406,
            2130969407,
            2130969575,
            2130969577,
            2130969578,
            2130969582,
            2130969694,
            2130969702,
            2130969707
    };

    public static final int[] STYLEABLE_25 = new int[] {
            2130968630
    };

    public static final int[] STYLEABLE_26 = new int[] {
            2130969639,
            2130969705
    };

    public static final int[] STYLEABLE_27 = new int[] {
            16843071,
            16843072,
            2130968755,
            2130968756,
            2130968757,
            2130968759,
            2130968760,
            2130968761,
            2130968925,
            2130968926,
            2130968928,
            2130968929,
            2130968931
    };

    public static final int[] STYLEABLE_28 = new int[] {
            2130968763,
            2130968764,
            2130968765,
            2130968766,
            2130968767,
            2130968768,
            2130968769,
            2130968770,
            2130968771,
            2130968772,
            2130968773
    };

    public static final int[] STYLEABLE_29 = new int[] {
            16843016,
            2130968777,
            2130968778,
            2130968779
    };

    /**
     * 42 values, indices 0 to 41, with constants for 0, 1 and 3 to 41. STYLEABLE_30_4 selects
     * 16843039, and STYLEABLE_30_41 selects the last value, 2130969901.
     */
    public static final int[] STYLEABLE_30 = new int[] {
            16842804,
            16842901,
            16842904,
            16842923,
            16843039,
            16843087,
            16843237,
            2130968783,
            2130968784,
            2130968788,
            2130968789,
            2130968792,
            2130968793,
            2130968794,
            2130968796,
            2130968797,
            2130968798,
            2130968799,
            2130968800,
            2130968801,
            2130968802,
            2130968807,
            2130968808,
            2130968809,
            2130968811,
            2130968827,
            2130968828,
            2130968829,
            2130968830,
            2130968831,
            2130968832,
            2130968833,
            2130969067,
            2130969196,
            2130969210,
            2130969215,
            2130969668,
            2130969694,
            2130969702,
            2130969716,
            2130969883,
            2130969901
    };

    /**
     * Seven values. 2130969691 and 2130969731 also end STYLEABLE_76, at indices 2 and 3 there
     * against 4 and 6 here.
     */
    public static final int[] STYLEABLE_31 = new int[] {
            2130968782,
            2130968803,
            2130968804,
            2130968805,
            2130969691,
            2130969729,
            2130969731
    };

    /**
     * Three values, fully indexed by STYLEABLE_32_0 to STYLEABLE_32_2.
     */
    public static final int[] STYLEABLE_32 = new int[] {
            2130969231,
            2130969233,
            2130969234
    };

    /**
     * Two values, fully indexed by STYLEABLE_33_0 and STYLEABLE_33_1.
     */
    public static final int[] STYLEABLE_33 = new int[] {
            2130968823,
            2130968826
    };

    /**
     * Three values. Slot 1, 2130969436, is also the only value of STYLEABLE_108.
     */
    public static final int[] STYLEABLE_34 = new int[] {
            2130968824,
            2130969436,
            2130969692
    };

    /**
     * 24 values. Slots 4 to 11 form a run of consecutive values, 2130969085 to 2130969092.
     */
    public static final int[] STYLEABLE_35 = new int[] {
            2130968838,
            2130968839,
            2130968840,
            2130968932,
            2130969085,
            2130969086,
            2130969087,
            2130969088,
            2130969089,
            2130969090,
            2130969091,
            2130969092,
            2130969100,
            2130969166,
            2130969462,
            2130969676,
            2130969678,
            2130969774,
            2130969937,
            2130969939,
            2130969940,
            2130969947,
            2130969950,
            2130969953
    };

    public static final int[] STYLEABLE_36 = new int[] {
            2130969299,
            2130969300
    };

    public static final int[] STYLEABLE_37 = new int[] {
            16843173,
            16843551,
            16844359,
            2130968631,
            2130969279
    };

    public static final int[] STYLEABLE_38 = new int[] {
            16843015,
            2130968731,
            2130968741,
            2130968742
    };

    /**
     * 124 values. Its long run from 2130969135 upward is shared with STYLEABLE_40, STYLEABLE_42
     * and STYLEABLE_67, but each array has different leading values, so the same value lands at a
     * different index in each.
     */
    public static final int[] STYLEABLE_39 = new int[] {
            16842948,
            16842960,
            16842972,
            16842996,
            16842997,
            16842999,
            16843000,
            16843001,
            16843002,
            16843039,
            16843040,
            16843071,
            16843072,
            16843551,
            16843552,
            16843553,
            16843554,
            16843555,
            16843556,
            16843557,
            16843558,
            16843559,
            16843560,
            16843701,
            16843702,
            16843770,
            16843840,
            2130968636,
            2130968639,
            2130968688,
            2130968689,
            2130968690,
            2130968775,
            2130968914,
            2130968915,
            2130969026,
            2130969135,
            2130969136,
            2130969137,
            2130969138,
            2130969139,
            2130969140,
            2130969141,
            2130969142,
            2130969143,
            2130969144,
            2130969145,
            2130969146,
            2130969147,
            2130969149,
            2130969150,
            2130969151,
            2130969152,
            2130969153,
            2130969186,
            2130969301,
            2130969302,
            2130969303,
            2130969304,
            2130969305,
            2130969306,
            2130969307,
            2130969308,
            2130969309,
            2130969310,
            2130969311,
            2130969312,
            2130969313,
            2130969314,
            2130969315,
            2130969316,
            2130969317,
            2130969318,
            2130969319,
            2130969320,
            2130969321,
            2130969322,
            2130969323,
            2130969324,
            2130969325,
            2130969326,
            2130969327,
            2130969328,
            2130969329,
            2130969330,
            2130969331,
            2130969332,
            2130969333,
            2130969334,
            2130969335,
            2130969336,
            2130969337,
            2130969338,
            2130969339,
            2130969340,
            2130969341,
            2130969342,
            2130969343,
            2130969344,
            2130969345,
            2130969346,
            2130969348,
            2130969349,
            2130969353,
            2130969354,
            2130969355,
            2130969356,
            2130969357,
            2130969358,
            2130969359,
            2130969362,
            2130969373,
            2130969541,
            2130969542,
            2130969591,
            2130969599,
            2130969605,
            2130969634,
            2130969635,
            2130969636,
            2130969979,
            2130969981,
            2130969983,
            2130970013
    };

    /**
     * 115 values that start with 16842948, like STYLEABLE_39, then differ from its second value
     * on; from that point, any value the two share is at a different index.
     */
    public static final int[] STYLEABLE_40 = new int[] {
            16842948,
            16842965,
            16842966,
            16842967,
            16842968,
            16842969,
            16842972,
            16842996,
            16842997,
            16842998,
            16842999,
            16843000,
            16843001,
            16843002,
            16843039,
            16843040,
            16843071,
            16843072,
            16843699,
            16843700,
            16843701,
            16843702,
            16843840,
            16844091,
            16844092,
            2130968688,
            2130968689,
            2130968690,
            2130968775,
            2130968815,
            2130968816,
            2130968817,
            2130968818,
            2130968819,
            2130968911,
            2130968914,
            2130968915,
            2130969135,
            2130969136,
            2130969137,
            2130969138,
            2130969139,
            2130969140,
            2130969141,
            2130969142,
            2130969143,
            2130969144,
            2130969145,
            2130969146,
            2130969147,
            2130969149,
            2130969150,
            2130969151,
            2130969152,
            2130969153,
            2130969186,
            2130969292,
            2130969301,
            2130969302,
            2130969303,
            2130969304,
            2130969305,
            2130969306,
            2130969307,
            2130969308,
            2130969309,
            2130969310,
            2130969311,
            2130969312,
            2130969313,
            2130969314,
            2130969315,
            2130969316,
            2130969317,
            2130969318,
            2130969319,
            2130969320,
            2130969321,
            2130969322,
            2130969323,
            2130969324,
            2130969325,
            2130969326,
            2130969327,
            2130969328,
            2130969329,
            2130969330,
            2130969331,
            2130969332,
            2130969333,
            2130969334,
            2130969335,
            2130969336,
            2130969337,
            2130969338,
            2130969339,
            2130969340,
            2130969341,
            2130969342,
            2130969343,
            2130969344,
            2130969345,
            2130969346,
            2130969348,
            2130969349,
            2130969353,
            2130969354,
            2130969355,
            2130969356,
            2130969357,
            2130969358,
            2130969359,
            2130969362,
            2130969367,
            2130969373
    };

    /**
     * Two values; the first, 2130968917, appears in no other array shown here.
     */
    public static final int[] STYLEABLE_41 = new int[] {
            2130968917,
            2130969604
    };

    /**
     * 123 values. Unlike STYLEABLE_39, it includes 16843189 and 16843190 at indices 13 and 14,
     * which pushes every later shared value two places further on.
     */
    public static final int[] STYLEABLE_42 = new int[] {
            16842948,
            16842960,
            16842972,
            16842996,
            16842997,
            16842999,
            16843000,
            16843001,
            16843002,
            16843039,
            16843040,
            16843071,
            16843072,
            16843189,
            16843190,
            16843551,
            16843552,
            16843553,
            16843554,
            16843555,
            16843556,
            16843557,
            16843558,
            16843559,
            16843560,
            16843701,
            16843702,
            16843770,
            16843840,
            2130968636,
            2130968639,
            2130968688,
            2130968689,
            2130968690,
            2130968775,
            2130968910,
            2130968914,
            2130968915,
            2130969000,
            2130969026,
            2130969135,
            2130969136,
            2130969137,
            2130969138,
            2130969139,
            2130969140,
            2130969141,
            2130969142,
            2130969143,
            2130969144,
            2130969145,
            2130969146,
            2130969147,
            2130969149,
            2130969150,
            2130969151,
            2130969152,
            2130969153,
            2130969186,
            2130969301,
            2130969302,
            2130969303,
            2130969304,
            2130969305,
            2130969306,
            2130969307,
            2130969308,
            2130969309,
            2130969310,
            2130969311,
            2130969312,
            2130969313,
            2130969314,
            2130969315,
            2130969316,
            2130969317,
            2130969318,
            2130969320,
            2130969321,
            2130969322,
            2130969323,
            2130969324,
            2130969325,
            2130969326,
            2130969327,
            2130969328,
            2130969329,
            2130969330,
            2130969331,
            2130969332,
            2130969333,
            2130969334,
            2130969335,
            2130969336,
            2130969337,
            2130969338,
            2130969339,
            2130969340,
            2130969341,
            2130969343,
            2130969344,
            2130969345,
            2130969346,
            2130969348,
            2130969349,
            2130969353,
            2130969354,
            2130969355,
            2130969356,
            2130969357,
            2130969358,
            2130969359,
            2130969362,
            2130969373,
            2130969541,
            2130969542,
            2130969591,
            2130969599,
            2130969605,
            2130969636,
            2130969762,
            2130969981,
            2130969983
    };

    /**
     * Two values, 2130969278 and 2130969772.
     */
    public static final int[] STYLEABLE_43 = new int[] {
            2130969278,
            2130969772
    };

    /**
     * Seven values; slot 0, 16842931, matches the only value of STYLEABLE_2.
     */
    public static final int[] STYLEABLE_44 = new int[] {
            16842931,
            2130969296,
            2130969297,
            2130969298,
            2130969347,
            2130969360,
            2130969361
    };

    /**
     * Eleven values; slots 1 to 6 are consecutive, from 2130968974 to 2130968979.
     */
    public static final int[] STYLEABLE_45 = new int[] {
            2130968647,
            2130968974,
            2130968975,
            2130968976,
            2130968977,
            2130968978,
            2130968979,
            2130968981,
            2130968982,
            2130968983,
            2130969487
    };

    /**
     * Eight values in ascending order, from 2130968645 to 2130969909.
     */
    public static final int[] STYLEABLE_46 = new int[] {
            2130968645,
            2130968646,
            2130968687,
            2130968846,
            2130969031,
            2130969171,
            2130969738,
            2130969909
    };

    /**
     * Holds only 2130969049. That value appears in many other arrays, always at that array's own
     * position, such as index 3 of STYLEABLE_11 and index 9 of STYLEABLE_75.
     */
    public static final int[] STYLEABLE_47 = new int[] {
            2130969049
    };

    /**
     * Seven values; slot 1 is 2130969049, the value held alone by STYLEABLE_47.
     */
    public static final int[] STYLEABLE_48 = new int[] {
            2130968837,
            2130969049,
            2130969093,
            2130969094,
            2130969196,
            2130969716,
            2130969721
    };

    /**
     * Two values, indexed by STYLEABLE_49_0 and STYLEABLE_49_1; the first also forms the whole of
     * STYLEABLE_51.
     */
    public static final int[] STYLEABLE_49 = new int[] {
            2130968691,
            2130968692
    };

    /**
     * 17 values, indices 0 to 16, with constants for 0 to 12, 15 and 16. Slot 13 holds 2130969694
     * and slot 14 holds 2130969702.
     */
    public static final int[] STYLEABLE_50 = new int[] {
            16842766,
            2130968668,
            2130968669,
            2130968706,
            2130969049,
            2130969067,
            2130969108,
            2130969109,
            2130969196,
            2130969208,
            2130969460,
            2130969630,
            2130969668,
            2130969694,
            2130969702,
            2130969716,
            2130970000
    };

    /**
     * One value, 2130968691, reached with STYLEABLE_51_0; it equals STYLEABLE_49[0] but is a
     * separate array.
     */
    public static final int[] STYLEABLE_51 = new int[] {
            2130968691
    };

    public static final int[] STYLEABLE_52 = new int[] {
            2130969265,
            2130969379
    };

    /**
     * Seven consecutive values, 2130969156 to 2130969162.
     */
    public static final int[] STYLEABLE_53 = new int[] {
            2130969156,
            2130969157,
            2130969158,
            2130969159,
            2130969160,
            2130969161,
            2130969162
    };

    /**
     * Ten values; five from the lower range come first, then five from the higher range.
     */
    public static final int[] STYLEABLE_54 = new int[] {
            16844082,
            16844083,
            16844095,
            16844143,
            16844144,
            2130969154,
            2130969163,
            2130969164,
            2130969165,
            2130969988
    };

    /**
     * Three values, fully indexed by STYLEABLE_55_0 to STYLEABLE_55_2.
     */
    public static final int[] STYLEABLE_55 = new int[] {
            16843017,
            16843264,
            2130969168
    };

    /**
     * Three values; STYLEABLE_57 has the same values without the middle one, so 16842961 is at
     * index 2 here and index 1 there.
     */
    public static final int[] STYLEABLE_56 = new int[] {
            16842755,
            16842960,
            16842961
    };

    /**
     * Two values, the first and last of STYLEABLE_56.
     */
    public static final int[] STYLEABLE_57 = new int[] {
            16842755,
            16842961
    };

    /**
     * Twelve values, all in the lower range; the last four are consecutive, 16844048 to 16844051.
     */
    public static final int[] STYLEABLE_58 = new int[] {
            16843165,
            16843166,
            16843169,
            16843170,
            16843171,
            16843172,
            16843265,
            16843275,
            16844048,
            16844049,
            16844050,
            16844051
    };

    /**
     * Two values; the first, 16843173, is also slot 0 of STYLEABLE_37 and slot 2 of STYLEABLE_99.
     */
    public static final int[] STYLEABLE_59 = new int[] {
            16843173,
            16844052
    };

    /**
     * 14 values; slots 5 to 8 are consecutive, 2130969224 to 2130969227.
     */
    public static final int[] STYLEABLE_60 = new int[] {
            2130968633,
            2130968703,
            2130968725,
            2130968933,
            2130968969,
            2130969224,
            2130969225,
            2130969226,
            2130969227,
            2130969573,
            2130969670,
            2130969671,
            2130969673,
            2130970015
    };

    /**
     * Eight values, all of which also appear in STYLEABLE_24 or STYLEABLE_101 at other positions.
     */
    public static final int[] STYLEABLE_61 = new int[] {
            2130969405,
            2130969406,
            2130969407,
            2130969575,
            2130969577,
            2130969578,
            2130969580,
            2130969582
    };

    /**
     * 19 values; slots 0 to 9 are the consecutive run 16843551 to 16843560.
     */
    public static final int[] STYLEABLE_62 = new int[] {
            16843551,
            16843552,
            16843553,
            16843554,
            16843555,
            16843556,
            16843557,
            16843558,
            16843559,
            16843560,
            16843770,
            16843840,
            2130968973,
            2130969170,
            2130969541,
            2130969543,
            2130969979,
            2130969981,
            2130969983
    };

    /**
     * 21 values. It ends with 2130970017 to 2130970021 at indices 16 to 20, whereas STYLEABLE_65
     * puts 2130970016 at 16, so 2130970017 is index 17 there.
     */
    public static final int[] STYLEABLE_63 = new int[] {
            16843551,
            16843554,
            16843555,
            16843556,
            16843557,
            16843558,
            16843559,
            16843560,
            16843770,
            16843840,
            2130968973,
            2130969170,
            2130969541,
            2130969543,
            2130969981,
            2130969983,
            2130970017,
            2130970018,
            2130970019,
            2130970020,
            2130970021
    };

    /**
     * Twelve values; slots 6 to 9 are consecutive, 2130969593 to 2130969596.
     */
    public static final int[] STYLEABLE_64 = new int[] {
            2130968973,
            2130969026,
            2130969170,
            2130969276,
            2130969543,
            2130969591,
            2130969593,
            2130969594,
            2130969595,
            2130969596,
            2130969732,
            2130969981
    };

    /**
     * 21 values, identical to STYLEABLE_63 up to index 15; from index 16 it holds 2130970016 to
     * 2130970020 instead of 2130970017 to 2130970021.
     */
    public static final int[] STYLEABLE_65 = new int[] {
            16843551,
            16843554,
            16843555,
            16843556,
            16843557,
            16843558,
            16843559,
            16843560,
            16843770,
            16843840,
            2130968973,
            2130969170,
            2130969541,
            2130969543,
            2130969981,
            2130969983,
            2130970016,
            2130970017,
            2130970018,
            2130970019,
            2130970020
    };

    /**
     * 13 values in ascending order, starting with 2130969170.
     */
    public static final int[] STYLEABLE_66 = new int[] {
            2130969170,
            2130969543,
            2130969544,
            2130969545,
            2130969563,
            2130969565,
            2130969566,
            2130969985,
            2130969986,
            2130969987,
            2130970010,
            2130970011,
            2130970012
    };

    /**
     * 76 values. It shares a long run with STYLEABLE_39 and STYLEABLE_40 but starts with fewer
     * lower-range values, so shared values sit at lower indices here.
     */
    public static final int[] STYLEABLE_67 = new int[] {
            16842948,
            16842996,
            16842997,
            16842999,
            16843000,
            16843001,
            16843002,
            16843701,
            16843702,
            2130968688,
            2130968689,
            2130968690,
            2130968775,
            2130968914,
            2130968915,
            2130969186,
            2130969301,
            2130969302,
            2130969303,
            2130969304,
            2130969305,
            2130969306,
            2130969307,
            2130969308,
            2130969309,
            2130969310,
            2130969311,
            2130969312,
            2130969313,
            2130969314,
            2130969315,
            2130969316,
            2130969317,
            2130969318,
            2130969319,
            2130969320,
            2130969321,
            2130969322,
            2130969323,
            2130969324,
            2130969325,
            2130969326,
            2130969327,
            2130969328,
            2130969329,
            2130969330,
            2130969331,
            2130969332,
            2130969333,
            2130969334,
            2130969336,
            2130969337,
            2130969338,
            2130969339,
            2130969340,
            2130969341,
            2130969342,
            2130969343,
            2130969344,
            2130969345,
            2130969346,
            2130969348,
            2130969349,
            2130969353,
            2130969354,
            2130969355,
            2130969356,
            2130969357,
            2130969358,
            2130969359,
            2130969362,
            2130969373,
            2130969459,
            2130969465,
            2130969490,
            2130969494
    };

    /**
     * Nine values; slots 2 to 4 are consecutive, 16843046 to 16843048.
     */
    public static final int[] STYLEABLE_68 = new int[] {
            16842927,
            16842948,
            16843046,
            16843047,
            16843048,
            2130969012,
            2130969020,
            2130969483,
            2130969714
    };

    /**
     * Four values; slots 1 and 2, 16842996 and 16842997, also appear next to each other in
     * STYLEABLE_39, STYLEABLE_40 and STYLEABLE_67.
     */
    public static final int[] STYLEABLE_69 = new int[] {
            16842931,
            16842996,
            16842997,
            16843137
    };

    /**
     * Three values; the last, 2130969975, is also the last slot of STYLEABLE_119.
     */
    public static final int[] STYLEABLE_70 = new int[] {
            2130969228,
            2130969232,
            2130969975
    };

    /**
     * Two consecutive values, 16843436 and 16843437.
     */
    public static final int[] STYLEABLE_71 = new int[] {
            16843436,
            16843437
    };

    /**
     * Five values; the first four are consecutive, 2130968661 to 2130968664.
     */
    public static final int[] STYLEABLE_72 = new int[] {
            2130968661,
            2130968662,
            2130968663,
            2130968664,
            2130968668
    };

    /**
     * Six consecutive values, 2130969408 to 2130969413.
     */
    public static final int[] STYLEABLE_73 = new int[] {
            2130969408,
            2130969409,
            2130969410,
            2130969411,
            2130969412,
            2130969413
    };

    /**
     * Seven values, fully indexed by STYLEABLE_74_0 to STYLEABLE_74_6.
     */
    public static final int[] STYLEABLE_74 = new int[] {
            16843296,
            16843916,
            2130969039,
            2130969724,
            2130969725,
            2130969726,
            2130969727
    };

    /**
     * 22 values, indices 0 to 21, with constants for 0 to 16 and 19 to 21. STYLEABLE_75_21 selects
     * 2130969952.
     */
    public static final int[] STYLEABLE_75 = new int[] {
            16842964,
            16843191,
            16843192,
            16843193,
            16843194,
            16843237,
            2130968668,
            2130968669,
            2130968942,
            2130969049,
            2130969209,
            2130969211,
            2130969212,
            2130969213,
            2130969216,
            2130969217,
            2130969668,
            2130969694,
            2130969702,
            2130969775,
            2130969776,
            2130969952
    };

    /**
     * Four values, fully indexed by STYLEABLE_76_0 to STYLEABLE_76_3.
     */
    public static final int[] STYLEABLE_76 = new int[] {
            16842766,
            2130968781,
            2130969691,
            2130969731
    };

    /**
     * Eleven values, with constants for 1 to 5 and 7 to 10. Slot 6, 2130969558, is reached only
     * with a literal index.
     */
    public static final int[] STYLEABLE_77 = new int[] {
            16843277,
            2130968668,
            2130968986,
            2130968987,
            2130968988,
            2130968989,
            2130969558,
            2130969641,
            2130970033,
            2130970034,
            2130970035
    };

    /**
     * Ten values, fully indexed by STYLEABLE_78_0 to STYLEABLE_78_9. Slots 0 to 3 are 16843191 to
     * 16843194, which are also slots 1 to 4 of STYLEABLE_75.
     */
    public static final int[] STYLEABLE_78 = new int[] {
            16843191,
            16843192,
            16843193,
            16843194,
            2130969246,
            2130969258,
            2130969259,
            2130969266,
            2130969267,
            2130969272
    };

    /**
     * 13 values; slots 1 to 6 also appear in STYLEABLE_30 and STYLEABLE_31, but at other
     * positions.
     */
    public static final int[] STYLEABLE_79 = new int[] {
            16843237,
            2130968758,
            2130968783,
            2130968785,
            2130968786,
            2130968787,
            2130968788,
            2130969668,
            2130969694,
            2130969702,
            2130969766,
            2130969775,
            2130969776
    };

    /**
     * Eleven values, with constants for 0 to 4 and 6 to 10; slot 5 holds 2130968741.
     */
    public static final int[] STYLEABLE_80 = new int[] {
            16843015,
            2130968731,
            2130968733,
            2130968735,
            2130968736,
            2130968741,
            2130968774,
            2130968790,
            2130969071,
            2130969078,
            2130970002
    };

    /**
     * Two consecutive values, 2130969767 and 2130969768.
     */
    public static final int[] STYLEABLE_81 = new int[] {
            2130969767,
            2130969768
    };

    /**
     * Five values in ascending order.
     */
    public static final int[] STYLEABLE_82 = new int[] {
            2130969013,
            2130969018,
            2130969019,
            2130969021,
            2130969285
    };

    /**
     * Two values, fully indexed by STYLEABLE_83_0 and STYLEABLE_83_1; both also appear in
     * STYLEABLE_80, at indices 5 and 10.
     */
    public static final int[] STYLEABLE_83 = new int[] {
            2130968741,
            2130970002
    };

    /**
     * Two values, fully indexed by STYLEABLE_84_0 and STYLEABLE_84_1.
     */
    public static final int[] STYLEABLE_84 = new int[] {
            2130969694,
            2130969702
    };

    /**
     * Seven values: two consecutive runs, 2130969913 to 2130969916 and 2130969970 to 2130969972.
     */
    public static final int[] STYLEABLE_85 = new int[] {
            2130969913,
            2130969914,
            2130969915,
            2130969916,
            2130969970,
            2130969971,
            2130969972
    };

    /**
     * Three values, fully indexed by STYLEABLE_86_0 to STYLEABLE_86_2.
     */
    public static final int[] STYLEABLE_86 = new int[] {
            16843958,
            16844159,
            2130969378
    };

    /**
     * Three values, fully indexed by STYLEABLE_87_0 to STYLEABLE_87_2. Only slot 0 differs from
     * STYLEABLE_86.
     */
    public static final int[] STYLEABLE_87 = new int[] {
            16842804,
            16844159,
            2130969378
    };

    /**
     * Three values, fully indexed by STYLEABLE_88_0 to STYLEABLE_88_2.
     */
    public static final int[] STYLEABLE_88 = new int[] {
            2130968668,
            2130968825,
            2130969277
    };

    /**
     * Five values, fully indexed by STYLEABLE_89_0 to STYLEABLE_89_4.
     */
    public static final int[] STYLEABLE_89 = new int[] {
            2130969398,
            2130969400,
            2130969551,
            2130969784,
            2130969938
    };

    /**
     * Six values, all in the lower range.
     */
    public static final int[] STYLEABLE_90 = new int[] {
            16842766,
            16842960,
            16843156,
            16843230,
            16843231,
            16843232
    };

    /**
     * 23 values, 13 from the lower range followed by ten from the higher range.
     */
    public static final int[] STYLEABLE_91 = new int[] {
            16842754,
            16842766,
            16842960,
            16843014,
            16843156,
            16843230,
            16843231,
            16843233,
            16843234,
            16843235,
            16843236,
            16843237,
            16843375,
            2130968592,
            2130968612,
            2130968614,
            2130968632,
            2130968918,
            2130969216,
            2130969217,
            2130969561,
            2130969709,
            2130969960
    };

    /**
     * Nine values; slots 1 to 6 are consecutive, 16843052 to 16843057.
     */
    public static final int[] STYLEABLE_92 = new int[] {
            16842926,
            16843052,
            16843053,
            16843054,
            16843055,
            16843056,
            16843057,
            2130969629,
            2130969777
    };

    /**
     * Six consecutive values, 2130969495 to 2130969500.
     */
    public static final int[] STYLEABLE_93 = new int[] {
            2130969495,
            2130969496,
            2130969497,
            2130969498,
            2130969499,
            2130969500
    };

    /**
     * Ten values, ascending from 2130968636 to 2130969981.
     */
    public static final int[] STYLEABLE_94 = new int[] {
            2130968636,
            2130968639,
            2130969026,
            2130969540,
            2130969542,
            2130969591,
            2130969634,
            2130969635,
            2130969636,
            2130969981
    };

    /**
     * Two values, 2130969564 and 2130969567.
     */
    public static final int[] STYLEABLE_95 = new int[] {
            2130969564,
            2130969567
    };

    /**
     * Six values in ascending order.
     */
    public static final int[] STYLEABLE_96 = new int[] {
            2130968642,
            2130968970,
            2130969292,
            2130969501,
            2130969541,
            2130969717
    };

    /**
     * Two values; the second, 2130969293, also appears in STYLEABLE_138.
     */
    public static final int[] STYLEABLE_97 = new int[] {
            2130968990,
            2130969293
    };

    /**
     * Three consecutive values, 2130969834 to 2130969836.
     */
    public static final int[] STYLEABLE_98 = new int[] {
            2130969834,
            2130969835,
            2130969836
    };

    /**
     * Five values, three from the lower range and two from the higher range.
     */
    public static final int[] STYLEABLE_99 = new int[] {
            16843093,
            16843097,
            16843173,
            2130969404,
            2130969694
    };

    /**
     * 16 values; slot 2 is 2130969049, the value held alone by STYLEABLE_47.
     */
    public static final int[] STYLEABLE_100 = new int[] {
            2130968615,
            2130968668,
            2130969049,
            2130969244,
            2130969245,
            2130969250,
            2130969251,
            2130969255,
            2130969256,
            2130969257,
            2130969269,
            2130969270,
            2130969271,
            2130969272,
            2130969282,
            2130969484
    };

    /**
     * Eight values, ending with the pair 2130969694 and 2130969702 that closes several other
     * arrays.
     */
    public static final int[] STYLEABLE_101 = new int[] {
            2130969189,
            2130969253,
            2130969486,
            2130969575,
            2130969580,
            2130969582,
            2130969694,
            2130969702
    };

    /**
     * 36 values, indices 0 to 35. Many of its values also appear in STYLEABLE_100, at lower
     * positions there.
     */
    public static final int[] STYLEABLE_102 = new int[] {
            16842931,
            16842964,
            16842973,
            16843039,
            2130968709,
            2130969018,
            2130969019,
            2130969037,
            2130969049,
            2130969189,
            2130969245,
            2130969247,
            2130969249,
            2130969250,
            2130969251,
            2130969252,
            2130969257,
            2130969258,
            2130969259,
            2130969260,
            2130969261,
            2130969262,
            2130969263,
            2130969264,
            2130969268,
            2130969270,
            2130969272,
            2130969273,
            2130969484,
            2130969694,
            2130969702,
            2130969778,
            2130969779,
            2130969780,
            2130969781,
            2130969961
    };

    /**
     * Two values, 2130968822 and 2130969832.
     */
    public static final int[] STYLEABLE_103 = new int[] {
            2130968822,
            2130969832
    };

    /**
     * 19 values; slots 11 to 15 are consecutive, 2130969746 to 2130969750.
     */
    public static final int[] STYLEABLE_104 = new int[] {
            2130968649,
            2130969023,
            2130969024,
            2130969025,
            2130969377,
            2130969455,
            2130969464,
            2130969546,
            2130969556,
            2130969569,
            2130969669,
            2130969746,
            2130969747,
            2130969748,
            2130969749,
            2130969750,
            2130969962,
            2130969963,
            2130969964
    };

    /**
     * Three values; slot 0, 16843126, is also slot 1 of STYLEABLE_122.
     */
    public static final int[] STYLEABLE_105 = new int[] {
            16843126,
            16843465,
            2130969572
    };

    /**
     * One value, 2130969763; 0 is its only index.
     */
    public static final int[] STYLEABLE_106 = new int[] {
            2130969763
    };

    /**
     * Five values; the last, 2130970013, also ends STYLEABLE_39.
     */
    public static final int[] STYLEABLE_107 = new int[] {
            16842972,
            16843551,
            2130969335,
            2130969541,
            2130970013
    };

    /**
     * One value, reached with STYLEABLE_108_0.
     */
    public static final int[] STYLEABLE_108 = new int[] {
            2130969436
    };

    /**
     * Two values, fully indexed by STYLEABLE_109_0 and STYLEABLE_109_1.
     */
    public static final int[] STYLEABLE_109 = new int[] {
            2130969492,
            2130970005
    };

    /**
     * Two values, 2130969574 and 2130969581.
     */
    public static final int[] STYLEABLE_110 = new int[] {
            2130969574,
            2130969581
    };

    /**
     * Twelve values. STYLEABLE_111_0 names slot 0; the other slots are reached with literal
     * indices.
     */
    public static final int[] STYLEABLE_111 = new int[] {
            16842948,
            16842987,
            16842993,
            2130969110,
            2130969111,
            2130969112,
            2130969113,
            2130969114,
            2130969294,
            2130969667,
            2130969737,
            2130969752
    };

    /**
     * One value, 2130969238.
     */
    public static final int[] STYLEABLE_112 = new int[] {
            2130969238
    };

    /**
     * One value, reached with STYLEABLE_113_0.
     */
    public static final int[] STYLEABLE_113 = new int[] {
            2130968698
    };

    /**
     * 13 values, three from the lower range followed by ten from the higher range.
     */
    public static final int[] STYLEABLE_114 = new int[] {
            16842804,
            16843087,
            16843088,
            2130968668,
            2130968991,
            2130968994,
            2130969049,
            2130969167,
            2130969197,
            2130969551,
            2130969775,
            2130969776,
            2130969936
    };

    /**
     * 29 values, seven from the lower range and then 22 from the higher range.
     */
    public static final int[] STYLEABLE_115 = new int[] {
            16842804,
            16842970,
            16843039,
            16843087,
            16843088,
            16843296,
            16843364,
            2130968637,
            2130968638,
            2130968651,
            2130968658,
            2130968668,
            2130968827,
            2130968908,
            2130968993,
            2130969173,
            2130969189,
            2130969197,
            2130969218,
            2130969291,
            2130969637,
            2130969638,
            2130969679,
            2130969680,
            2130969681,
            2130969782,
            2130969791,
            2130970001,
            2130970014
    };

    /**
     * Ten values, fully indexed by STYLEABLE_116_0 to STYLEABLE_116_9. There is a gap at
     * 2130968942 between slots 4 and 5.
     */
    public static final int[] STYLEABLE_116 = new int[] {
            2130968937,
            2130968938,
            2130968939,
            2130968940,
            2130968941,
            2130968943,
            2130968944,
            2130968945,
            2130968946,
            2130968947
    };

    /**
     * Eleven values; slots 0 to 6 are the consecutive run 2130968925 to 2130968931.
     */
    public static final int[] STYLEABLE_117 = new int[] {
            2130968925,
            2130968926,
            2130968927,
            2130968928,
            2130968929,
            2130968930,
            2130968931,
            2130969694,
            2130969702,
            2130969775,
            2130969776
    };

    /**
     * Eight values, with constants for 2 to 6.
     */
    public static final int[] STYLEABLE_118 = new int[] {
            16843039,
            16843040,
            16843840,
            2130968668,
            2130968693,
            2130968936,
            2130969694,
            2130969702
    };

    /**
     * 30 values, indices 0 to 29, with constants for 0 and 2 to 29. STYLEABLE_119_29 selects
     * 2130969975.
     */
    public static final int[] STYLEABLE_119 = new int[] {
            16842766,
            16842788,
            16843078,
            16843486,
            16843487,
            2130969187,
            2130969188,
            2130969280,
            2130969281,
            2130969493,
            2130969910,
            2130969911,
            2130969912,
            2130969917,
            2130969918,
            2130969919,
            2130969923,
            2130969924,
            2130969925,
            2130969926,
            2130969927,
            2130969931,
            2130969932,
            2130969933,
            2130969966,
            2130969967,
            2130969968,
            2130969973,
            2130969974,
            2130969975
    };

    /**
     * Three consecutive values, 2130969734 to 2130969736.
     */
    public static final int[] STYLEABLE_120 = new int[] {
            2130969734,
            2130969735,
            2130969736
    };

    /**
     * Ten values, fully indexed by STYLEABLE_121_0 to STYLEABLE_121_9.
     */
    public static final int[] STYLEABLE_121 = new int[] {
            16843039,
            2130968613,
            2130968640,
            2130968665,
            2130968668,
            2130968669,
            2130969049,
            2130969456,
            2130969694,
            2130969702
    };

    /**
     * Five values; the last, 2130969613, also appears in STYLEABLE_1 and STYLEABLE_135.
     */
    public static final int[] STYLEABLE_122 = new int[] {
            16842930,
            16843126,
            16843131,
            16843362,
            2130969613
    };

    /**
     * Two values; the second, 2130968916, is also slot 0 of STYLEABLE_139.
     */
    public static final int[] STYLEABLE_123 = new int[] {
            16842960,
            2130968916
    };

    /**
     * A separate array with the same contents as STYLEABLE_8. The two are compared by contents
     * only through something like Arrays.equals, not with ==.
     */
    public static final int[] STYLEABLE_124 = new int[] {
            16843036,
            16843156,
            16843157,
            16843158,
            16843532,
            16843533
    };

    /**
     * One value, 16843161, which also appears in STYLEABLE_9 at index 1 and STYLEABLE_10 at index
     * 0.
     */
    public static final int[] STYLEABLE_125 = new int[] {
            16843161
    };

    /**
     * One value, 2130968995.
     */
    public static final int[] STYLEABLE_126 = new int[] {
            2130968995
    };

    /**
     * 14 values; slots 8 to 10 are consecutive, 2130969920 to 2130969922.
     */
    public static final int[] STYLEABLE_127 = new int[] {
            16843044,
            16843045,
            16843074,
            2130969719,
            2130969745,
            2130969795,
            2130969796,
            2130969800,
            2130969920,
            2130969921,
            2130969922,
            2130969965,
            2130969977,
            2130969978
    };

    /**
     * One value, 2130970002, which is also the last slot of STYLEABLE_80 and slot 1 of
     * STYLEABLE_83.
     */
    public static final int[] STYLEABLE_128 = new int[] {
            2130970002
    };

    /**
     * Three values, all from the lower range.
     */
    public static final int[] STYLEABLE_129 = new int[] {
            16842754,
            16842994,
            16843087
    };

    /**
     * 27 values, ascending from 2130969803 to 2130969831.
     */
    public static final int[] STYLEABLE_130 = new int[] {
            2130969803,
            2130969804,
            2130969805,
            2130969806,
            2130969807,
            2130969808,
            2130969809,
            2130969810,
            2130969811,
            2130969812,
            2130969813,
            2130969814,
            2130969815,
            2130969816,
            2130969817,
            2130969818,
            2130969819,
            2130969820,
            2130969821,
            2130969822,
            2130969823,
            2130969824,
            2130969826,
            2130969827,
            2130969829,
            2130969830,
            2130969831
    };

    /**
     * 16 values, fully indexed by STYLEABLE_131_0 to STYLEABLE_131_15, except slots 11, 13 and 15,
     * which have no constants.
     */
    public static final int[] STYLEABLE_131 = new int[] {
            16842901,
            16842902,
            16842903,
            16842904,
            16842906,
            16842907,
            16843105,
            16843106,
            16843107,
            16843108,
            16843692,
            16844165,
            2130969155,
            2130969164,
            2130969837,
            2130969895
    };

    /**
     * One value, reached with STYLEABLE_132_0.
     */
    public static final int[] STYLEABLE_132 = new int[] {
            2130969890
    };

    /**
     * 74 values, indices 0 to 73, with constants for 0 to 61 and 64 to 73. Slots 62 and 63 hold
     * 2130969694 and 2130969702 and are reached only with literal indices.
     */
    public static final int[] STYLEABLE_133 = new int[] {
            16842766,
            16842906,
            16843039,
            16843071,
            16843088,
            16843095,
            16843098,
            2130968714,
            2130968715,
            2130968716,
            2130968717,
            2130968718,
            2130968719,
            2130968720,
            2130968721,
            2130968722,
            2130968723,
            2130968724,
            2130968948,
            2130968949,
            2130968950,
            2130968951,
            2130968952,
            2130968953,
            2130968971,
            2130968972,
            2130969057,
            2130969058,
            2130969059,
            2130969060,
            2130969061,
            2130969062,
            2130969063,
            2130969064,
            2130969072,
            2130969073,
            2130969074,
            2130969075,
            2130969076,
            2130969077,
            2130969079,
            2130969080,
            2130969084,
            2130969191,
            2130969192,
            2130969193,
            2130969194,
            2130969200,
            2130969201,
            2130969202,
            2130969203,
            2130969586,
            2130969587,
            2130969588,
            2130969589,
            2130969590,
            2130969601,
            2130969602,
            2130969603,
            2130969626,
            2130969627,
            2130969628,
            2130969694,
            2130969702,
            2130969755,
            2130969756,
            2130969757,
            2130969758,
            2130969759,
            2130969760,
            2130969761,
            2130969788,
            2130969789,
            2130969790
    };

    /**
     * Three values, fully indexed by STYLEABLE_134_0 to STYLEABLE_134_2.
     */
    public static final int[] STYLEABLE_134 = new int[] {
            16842804,
            2130969065,
            2130969066
    };

    /**
     * 30 values. Slots 5 to 10 repeat 2130968919 to 2130968924, which are slots 3 to 8 of
     * STYLEABLE_1.
     */
    public static final int[] STYLEABLE_135 = new int[] {
            16842927,
            16843072,
            2130968732,
            2130968835,
            2130968836,
            2130968919,
            2130968920,
            2130968921,
            2130968922,
            2130968923,
            2130968924,
            2130969397,
            2130969399,
            2130969457,
            2130969484,
            2130969549,
            2130969550,
            2130969613,
            2130969783,
            2130969785,
            2130969786,
            2130969937,
            2130969941,
            2130969942,
            2130969943,
            2130969944,
            2130969945,
            2130969946,
            2130969948,
            2130969949
    };

    /**
     * Nine values, fully indexed by STYLEABLE_136_0 to STYLEABLE_136_8.
     */
    public static final int[] STYLEABLE_136 = new int[] {
            16842804,
            16842904,
            16842965,
            16842998,
            16843071,
            16843072,
            16843087,
            2130968668,
            2130969715
    };

    /**
     * Twelve values; slots 0 to 8 are consecutive, 16843552 to 16843560.
     */
    public static final int[] STYLEABLE_137 = new int[] {
            16843552,
            16843553,
            16843554,
            16843555,
            16843556,
            16843557,
            16843558,
            16843559,
            16843560,
            16843770,
            16843840,
            2130969979
    };

    /**
     * Eleven values, one from the lower range and ten from the higher range.
     */
    public static final int[] STYLEABLE_138 = new int[] {
            16842960,
            2130968657,
            2130968912,
            2130968913,
            2130969043,
            2130969293,
            2130969538,
            2130969591,
            2130969753,
            2130969980,
            2130969982
    };

    /**
     * Five values; slots 1 to 4 are consecutive, 2130969661 to 2130969664.
     */
    public static final int[] STYLEABLE_139 = new int[] {
            2130968916,
            2130969661,
            2130969662,
            2130969663,
            2130969664
    };

    /**
     * Five values; slot 1, 16842970, is also slot 1 of STYLEABLE_115.
     */
    public static final int[] STYLEABLE_140 = new int[] {
            16842752,
            16842970,
            2130969576,
            2130969579,
            2130969908
    };

    /**
     * Three values, the same as slot 0 of STYLEABLE_11 followed by two consecutive values,
     * 2130968668 and 2130968669.
     */
    public static final int[] STYLEABLE_141 = new int[] {
            16842964,
            2130968668,
            2130968669
    };

    /**
     * One value, 16842948, which also starts STYLEABLE_39, STYLEABLE_40 and STYLEABLE_67.
     */
    public static final int[] STYLEABLE_142 = new int[] {
            16842948
    };

    /**
     * Last array, with three values; its first, 16842960, is also slot 1 of STYLEABLE_39 and slot
     * 0 of STYLEABLE_138.
     */
    public static final int[] STYLEABLE_143 = new int[] {
            16842960,
            16842994,
            16842995
    };
}
