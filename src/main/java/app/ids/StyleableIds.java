/*
 * Holds two kinds of compile-time data: int constants whose values all lie between 0 and 124, and
 * int arrays of attribute ids. The constant values fit as positions into these arrays. The
 * largest, 124, is the final slot of the only 125-entry array, styleableAttrsZ0, and smaller
 * values fit more arrays. There is no state and no method. Because the int constants are static
 * final with constant initializers, they are copied into every class that reads them, so changing
 * one requires recompiling those classes, while the arrays are read at run time.
 */
package app.ids;

/** Declare-styleable ids */
public final class StyleableIds {
    /**
     * Values do not follow the names: attrIdA is 2, while attrIdG, attrIdW, attrIdb, attrIdu,
     * attrIdw and attrIdz are all 0, so read each value on its own line rather than from its
     * neighbours.
     */
    public static final int attrIdA = 2;
    public static final int attrIdA0 = 0;
    public static final int attrIdA1 = 1;
    /**
     * The 3-suffixed constants from attrIdA3 to attrIdL3 run 18 to 29 in steps of one. As
     * positions, 29 fits only arrays of 30 or more entries, namely styleableAttrsI3,
     * styleableAttrsM3 and styleableAttrsZ0, because styleableAttrsA stops at 29 entries.
     */
    public static final int attrIdA3 = 18;
    public static final int attrIdB = 3;
    public static final int attrIdB0 = 1;
    public static final int attrIdB1 = 2;
    public static final int attrIdB2 = 0;
    public static final int attrIdB3 = 19;
    public static final int attrIdC = 4;
    /**
     * 84 stands apart from the 0-suffixed run that follows, 114 for attrIdD0 up to 124 for
     * attrIdN0. Every value from 84 up fits only styleableAttrsZ0, the one array with more than 50
     * entries.
     */
    public static final int attrIdC0 = 84;
    public static final int attrIdC1 = 3;
    public static final int attrIdC2 = 1;
    public static final int attrIdC3 = 20;
    public static final int attrIdD = 5;
    public static final int attrIdD0 = 114;
    public static final int attrIdD1 = 4;
    public static final int attrIdD2 = 2;
    public static final int attrIdD3 = 21;
    public static final int attrIdE0 = 115;
    public static final int attrIdE1 = 5;
    public static final int attrIdE2 = 3;
    public static final int attrIdE3 = 22;
    public static final int attrIdF0 = 116;
    public static final int attrIdF1 = 6;
    public static final int attrIdF2 = 4;
    public static final int attrIdF3 = 23;
    public static final int attrIdG = 0;
    public static final int attrIdG0 = 117;
    public static final int attrIdG1 = 7;
    public static final int attrIdG3 = 24;
    public static final int attrIdH = 4;
    public static final int attrIdH0 = 118;
    public static final int attrIdH1 = 8;
    public static final int attrIdH3 = 25;
    public static final int attrIdI = 5;
    public static final int attrIdI0 = 119;
    public static final int attrIdI1 = 9;
    public static final int attrIdI3 = 26;
    public static final int attrIdJ = 11;
    public static final int attrIdJ0 = 120;
    public static final int attrIdJ1 = 10;
    public static final int attrIdJ2 = 0;
    public static final int attrIdJ3 = 27;
    public static final int attrIdK = 12;
    public static final int attrIdK0 = 121;
    public static final int attrIdK1 = 11;
    public static final int attrIdK2 = 1;
    public static final int attrIdK3 = 28;
    public static final int attrIdL = 13;
    public static final int attrIdL0 = 122;
    public static final int attrIdL1 = 12;
    public static final int attrIdL2 = 2;
    public static final int attrIdL3 = 29;
    public static final int attrIdM = 14;
    public static final int attrIdM0 = 123;
    public static final int attrIdM1 = 13;
    public static final int attrIdM2 = 3;
    public static final int attrIdN = 15;
    /**
     * 124 is the highest value in the class and equals the last index of styleableAttrsZ0, whose
     * slots run 0 to 124; one more would be past the end of every array here.
     */
    public static final int attrIdN0 = 124;
    public static final int attrIdN1 = 14;
    public static final int attrIdN2 = 4;
    /**
     * The 3-suffixed values restart at 0 here after reaching 29, and again at attrIdQ3 and
     * attrIdU3, so same-suffix constants can share a value.
     */
    public static final int attrIdN3 = 0;
    public static final int attrIdO1 = 15;
    public static final int attrIdO2 = 5;
    /**
     * 48 needs at least 49 entries, which only styleableAttrsM3 (50) and styleableAttrsZ0 (125)
     * have; against styleableAttrsM3 it would select the second-to-last id, 2130969733.
     */
    public static final int attrIdO3 = 48;
    public static final int attrIdP0 = 0;
    public static final int attrIdP1 = 16;
    public static final int attrIdP2 = 6;
    public static final int attrIdQ1 = 17;
    public static final int attrIdQ2 = 7;
    public static final int attrIdQ3 = 0;
    public static final int attrIdR1 = 18;
    public static final int attrIdR2 = 8;
    public static final int attrIdR3 = 1;
    /**
     * attrIdS, attrIdT and attrIdU take 1, 2 and 3, and attrIdW to attrIdZ repeat 0 to 3, so the
     * same small positions are used twice under different letters.
     */
    public static final int attrIdS = 1;
    public static final int attrIdS0 = 0;
    public static final int attrIdS1 = 19;
    public static final int attrIdS2 = 9;
    public static final int attrIdS3 = 2;
    public static final int attrIdT = 2;
    public static final int attrIdT0 = 2;
    public static final int attrIdT1 = 20;
    public static final int attrIdT2 = 10;
    public static final int attrIdU = 3;
    public static final int attrIdU0 = 3;
    public static final int attrIdU1 = 21;
    public static final int attrIdU2 = 11;
    public static final int attrIdU3 = 0;
    public static final int attrIdV0 = 4;
    public static final int attrIdV1 = 22;
    public static final int attrIdV2 = 12;
    public static final int attrIdV3 = 1;
    public static final int attrIdW = 0;
    public static final int attrIdW2 = 13;
    public static final int attrIdW3 = 2;
    public static final int attrIdX = 1;
    public static final int attrIdX1 = 1;
    public static final int attrIdY = 2;
    public static final int attrIdY1 = 5;
    public static final int attrIdY2 = 0;
    public static final int attrIdZ = 3;
    public static final int attrIdZ1 = 12;
    public static final int attrIdZ2 = 1;
    public static final int attrIda2 = 13;
    public static final int attrIda3 = 2;
    /**
     * Lowercase plain constants rise from attrIdb at 0 to attrIds at 28, skipping values such as 4
     * to 6, 8, 11 and 16. 28 is exactly the last index of the 29-entry styleableAttrsA, after
     * which attrIdu, attrIdw and attrIdz return to 0.
     */
    public static final int attrIdb = 0;
    public static final int attrIdb0 = 0;
    public static final int attrIdb3 = 3;
    public static final int attrIdc = 1;
    public static final int attrIdc0 = 1;
    public static final int attrIdc1 = 0;
    public static final int attrIdc2 = 0;
    public static final int attrIdc3 = 10;
    public static final int attrIdd = 2;
    public static final int attrIdd0 = 2;
    public static final int attrIdd1 = 1;
    public static final int attrIdd2 = 2;
    public static final int attrIdd3 = 11;
    public static final int attrIde = 3;
    public static final int attrIde0 = 3;
    public static final int attrIde1 = 2;
    public static final int attrIde3 = 12;
    public static final int attrIdf = 7;
    public static final int attrIdf0 = 4;
    public static final int attrIdf1 = 3;
    public static final int attrIdf3 = 13;
    public static final int attrIdg = 9;
    public static final int attrIdg0 = 5;
    public static final int attrIdg1 = 4;
    public static final int attrIdg2 = 0;
    public static final int attrIdg3 = 14;
    public static final int attrIdh = 10;
    public static final int attrIdh0 = 6;
    public static final int attrIdh1 = 5;
    public static final int attrIdh2 = 1;
    public static final int attrIdh3 = 19;
    public static final int attrIdi = 12;
    public static final int attrIdi1 = 6;
    public static final int attrIdj = 13;
    /**
     * The 0-suffixed lowercase values climb 0 to 6 from attrIdb0 to attrIdh0, then restart at 1
     * here and climb by one to 14 at attrIdw0, before jumping to 17 and 18 for attrIdx0 and
     * attrIdy0.
     */
    public static final int attrIdj0 = 1;
    public static final int attrIdj1 = 7;
    public static final int attrIdj2 = 0;
    /**
     * The lowercase 3-suffixed run starts over at 0 here and rises by one per letter to 17 at
     * attrIdz3, skipping only 1, since attrIdk3 is 2.
     */
    public static final int attrIdj3 = 0;
    public static final int attrIdk = 14;
    public static final int attrIdk0 = 2;
    public static final int attrIdk1 = 8;
    public static final int attrIdk2 = 1;
    public static final int attrIdk3 = 2;
    public static final int attrIdl = 15;
    public static final int attrIdl0 = 3;
    public static final int attrIdl2 = 2;
    public static final int attrIdl3 = 3;
    public static final int attrIdm = 17;
    public static final int attrIdm0 = 4;
    public static final int attrIdm1 = 0;
    public static final int attrIdm2 = 3;
    public static final int attrIdm3 = 4;
    public static final int attrIdn = 20;
    public static final int attrIdn0 = 5;
    public static final int attrIdn1 = 3;
    public static final int attrIdn2 = 4;
    public static final int attrIdn3 = 5;
    public static final int attrIdo = 22;
    public static final int attrIdo0 = 6;
    public static final int attrIdo2 = 5;
    public static final int attrIdo3 = 6;
    public static final int attrIdp = 25;
    public static final int attrIdp0 = 7;
    public static final int attrIdp1 = 0;
    public static final int attrIdp2 = 6;
    public static final int attrIdp3 = 7;
    public static final int attrIdq = 26;
    public static final int attrIdq0 = 8;
    public static final int attrIdq1 = 1;
    public static final int attrIdq2 = 7;
    public static final int attrIdq3 = 8;
    public static final int attrIdr = 27;
    public static final int attrIdr0 = 9;
    public static final int attrIdr2 = 8;
    public static final int attrIdr3 = 9;
    public static final int attrIds = 28;
    public static final int attrIds0 = 10;
    public static final int attrIds1 = 0;
    public static final int attrIds2 = 9;
    public static final int attrIds3 = 10;
    public static final int attrIdt0 = 11;
    public static final int attrIdt1 = 1;
    public static final int attrIdt2 = 10;
    public static final int attrIdt3 = 11;
    public static final int attrIdu = 0;
    public static final int attrIdu0 = 12;
    public static final int attrIdu1 = 2;
    public static final int attrIdu2 = 11;
    public static final int attrIdu3 = 12;
    public static final int attrIdv0 = 13;
    public static final int attrIdv1 = 3;
    public static final int attrIdv2 = 12;
    public static final int attrIdv3 = 13;
    public static final int attrIdw = 0;
    public static final int attrIdw0 = 14;
    public static final int attrIdw1 = 4;
    public static final int attrIdw2 = 13;
    public static final int attrIdw3 = 14;
    public static final int attrIdx0 = 17;
    public static final int attrIdx1 = 5;
    public static final int attrIdx2 = 14;
    public static final int attrIdx3 = 15;
    public static final int attrIdy0 = 18;
    public static final int attrIdy2 = 15;
    public static final int attrIdy3 = 16;
    public static final int attrIdz = 0;
    public static final int attrIdz1 = 0;
    /**
     * attrIdz2 at 16 and attrIdz3 at 17 need arrays of at least 17 and 18 entries. styleableAttrsF
     * has exactly 18, so 17 is its last index and 18 would already be past it.
     */
    public static final int attrIdz2 = 16;
    public static final int attrIdz3 = 17;

    /**
     * 29 ids in ascending order, as in every array here, so an id added at its sorted place shifts
     * the index of every id after it. Five ids here, 2130968652, 2130968656, 2130969075,
     * 2130969618 and 2130969758, also appear in styleableAttrsY, where 2130969758 is at index 5
     * rather than 28. A position therefore only means something for the array it was counted in.
     */
    public static final int[] styleableAttrsA = {2130968652, 2130968656, 2130968657, 2130968823, 2130968824, 2130968825, 2130968826, 2130968827,
            2130968828, 2130968844, 2130968868, 2130968870, 2130968932, 2130969075, 2130969080, 2130969086,
            2130969087, 2130969093, 2130969123, 2130969156, 2130969332, 2130969368, 2130969424, 2130969445,
            2130969446, 2130969615, 2130969618, 2130969747, 2130969758};

    /**
     * Single-entry arrays like this one, styleableAttrsV, styleableAttrsO0, styleableAttrsE2 and
     * styleableAttrsH2 accept only index 0; the id here is also index 0 of styleableAttrsL1.
     */
    public static final int[] styleableAttrsT = {16842931};

    public static final int[] styleableAttrsV = {16843071};

    /**
     * Empty, so no position is valid: even index 0 throws ArrayIndexOutOfBoundsException.
     */
    public static final int[] styleableAttrsX = {};

    /**
     * Six entries, indexes 0 to 5; 2130968787 at index 2 is its only id absent from
     * styleableAttrsA.
     */
    public static final int[] styleableAttrsY = {2130968652, 2130968656, 2130968787, 2130969075, 2130969618, 2130969758};

    public static final int[] styleableAttrsE = {2130968946, 2130969127};

    /**
     * 18 entries, indexes 0 to 17; its first id, 16842994, sits at index 1 of styleableAttrsT3.
     */
    public static final int[] styleableAttrsF = {16842994, 2130968679, 2130968680, 2130968682, 2130968706, 2130968707, 2130968732, 2130968734,
            2130968735, 2130969028, 2130969029, 2130969316, 2130969317, 2130969365, 2130969558, 2130969560,
            2130969772, 2130969773};

    /**
     * styleableAttrsG2 starts with these same six ids in the same order, so indexes 0 to 5 select
     * identical ids in both, while 6 to 9 exist only in styleableAttrsG2.
     */
    public static final int[] styleableAttrsO = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};

    public static final int[] styleableAttrsP = {16842960, 16843161};

    /**
     * 16843161 is index 0 here and in styleableAttrsH2 but index 1 in styleableAttrsP, another
     * case where one id has different positions.
     */
    public static final int[] styleableAttrsQ = {16843161, 16843849, 16843850, 16843851};

    public static final int[] styleableAttrsR = {16843033, 2130969578, 2130969745, 2130969746};

    public static final int[] styleableAttrsV2 = {16843074, 2130969741, 2130969742, 2130969743};

    /**
     * Seven entries; its first id, 16842804, also heads styleableAttrsI0.
     */
    public static final int[] styleableAttrsA0 = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};

    /**
     * 21 entries; four ids are shared with styleableAttrsX2 at other positions, for example
     * 2130968997 at index 15 here and index 12 there.
     */
    public static final int[] styleableAttrsI0 = {16842804, 2130968645, 2130968646, 2130968647, 2130968648, 2130968649, 2130968898, 2130968899,
            2130968901, 2130968904, 2130968906, 2130968907, 2130968908, 2130968910, 2130968990, 2130968997,
            2130969005, 2130969184, 2130969301, 2130969671, 2130969725};

    /**
     * 125 entries, indexes 0 to 124: the longest array, and the only one that every int constant
     * above fits as a position. Adding an id before slot 124 moves the later ids up by one, so a
     * constant meant for a moved id would then need to grow by one.
     */
    public static final int[] styleableAttrsZ0 = {16842839, 16842926, 2130968577, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582,
            2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968591,
            2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599,
            2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607,
            2130968610, 2130968618, 2130968619, 2130968620, 2130968621, 2130968643, 2130968676, 2130968699,
            2130968700, 2130968701, 2130968702, 2130968703, 2130968709, 2130968711, 2130968743, 2130968750,
            2130968795, 2130968798, 2130968799, 2130968800, 2130968801, 2130968802, 2130968803, 2130968806,
            2130968807, 2130968810, 2130968835, 2130968855, 2130968860, 2130968861, 2130968872, 2130968874,
            2130968918, 2130968922, 2130968926, 2130968927, 2130968929, 2130969086, 2130969108, 2130969309,
            2130969311, 2130969313, 2130969315, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322,
            2130969323, 2130969324, 2130969325, 2130969326, 2130969397, 2130969402, 2130969403, 2130969423,
            2130969425, 2130969467, 2130969489, 2130969490, 2130969491, 2130969531, 2130969536, 2130969539,
            2130969540, 2130969573, 2130969575, 2130969629, 2130969686, 2130969687, 2130969688, 2130969689,
            2130969693, 2130969694, 2130969695, 2130969698, 2130969704, 2130969715, 2130969766, 2130969767,
            2130969768, 2130969769, 2130969805, 2130969827, 2130969828, 2130969829, 2130969836, 2130969837,
            2130969838, 2130969839, 2130969845, 2130969846, 2130969848};

    public static final int[] styleableAttrsO0 = {2130968626};

    public static final int[] styleableAttrsQ0 = {16843173, 16843551, 2130968627};

    public static final int[] styleableAttrsR0 = {16843015, 2130968698, 2130968704, 2130968713, 2130968714, 2130968744};

    public static final int[] styleableAttrsW0 = {2130968641, 2130968642, 2130968661, 2130968794, 2130968905, 2130969032, 2130969572, 2130969734};

    /**
     * Six consecutive ids, 2130968998 to 2130969003; styleableAttrsY0 holds their neighbours
     * 2130968996 and 2130969004 but none of these six.
     */
    public static final int[] styleableAttrsX0 = {2130968998, 2130968999, 2130969000, 2130969001, 2130969002, 2130969003};

    public static final int[] styleableAttrsY0 = {16844082, 16844083, 16844095, 16844143, 16844144, 2130968996, 2130969004, 2130969005, 2130969006,
            2130969782};

    public static final int[] styleableAttrsZ0b = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
            16844049, 16844050, 16844051};

    public static final int[] styleableAttrsA1 = {16843173, 16844052};

    /**
     * Nine entries; 2130968870 is index 5 here and index 11 in styleableAttrsA.
     */
    public static final int[] styleableAttrsB1 = {16842927, 16842948, 16843046, 16843047, 16843048, 2130968870, 2130968873, 2130969354, 2130969553};

    public static final int[] styleableAttrsL1 = {16842931, 16842996, 16842997, 16843137};

    public static final int[] styleableAttrsO1 = {16843436, 16843437};

    /**
     * Twelve entries sharing five ids with styleableAttrsY1; 16843156, for example, is index 2
     * here and index 4 there.
     */
    public static final int[] styleableAttrsR1 = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232, 2130968742, 2130968936, 2130969104,
            2130969356, 2130969382, 2130969807};

    public static final int[] styleableAttrsY1 = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
            16843235, 16843236, 16843237, 16843375, 2130968590, 2130968608, 2130968609, 2130968630, 2130968822,
            2130969101, 2130969102, 2130969378, 2130969551, 2130969770};

    public static final int[] styleableAttrsW1 = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969072, 2130969088,
            2130969149, 2130969152, 2130969158, 2130969441, 2130969613, 2130969802, 2130969830};

    public static final int[] styleableAttrsB2 = {16843126, 16843465, 2130969386, 2130969419};

    public static final int[] styleableAttrsE2 = {2130969585};

    public static final int[] styleableAttrsF2 = {2130969389, 2130969395};

    public static final int[] styleableAttrsI2 = {16842970, 16843039, 16843296, 16843364, 2130968780, 2130968813, 2130968848, 2130969041,
            2130969103, 2130969189, 2130969457, 2130969458, 2130969528, 2130969529, 2130969614, 2130969621,
            2130969808};

    public static final int[] styleableAttrsA2 = {16842930, 16843126, 16843131, 16843362, 2130969424, 2130969455};

    /**
     * Ten entries; after the six shared with styleableAttrsO come four ids at indexes 6 to 9, the
     * last being 2130969807, which is also the last id of styleableAttrsR1.
     */
    public static final int[] styleableAttrsG2 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533, 2130968818, 2130968869, 2130969800,
            2130969807};

    public static final int[] styleableAttrsH2 = {16843161};

    public static final int[] styleableAttrsI2b = {16843044, 16843045, 16843074, 2130969557, 2130969576, 2130969625, 2130969626, 2130969630,
            2130969738, 2130969739, 2130969740, 2130969778, 2130969779, 2130969780};

    public static final int[] styleableAttrsX2 = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
            16843108, 16843692, 16844165, 2130968997, 2130969005, 2130969671, 2130969703, 2130969705, 2130969706,
            2130969708, 2130969725, 2130969729, 2130969731, 2130969784};

    /**
     * 30 entries; the run 2130968823 to 2130968828 sits at indexes 5 to 10 here but at 3 to 8 in
     * styleableAttrsA, two lower.
     */
    public static final int[] styleableAttrsI3 = {16842927, 16843072, 2130968705, 2130968790, 2130968791, 2130968823, 2130968824, 2130968825,
            2130968826, 2130968827, 2130968828, 2130969332, 2130969333, 2130969342, 2130969355, 2130969366,
            2130969367, 2130969424, 2130969615, 2130969616, 2130969617, 2130969747, 2130969749, 2130969750,
            2130969751, 2130969752, 2130969753, 2130969754, 2130969756, 2130969757};

    /**
     * 50 entries, indexes 0 to 49, making it the second longest array; 2130969104 here is also
     * index 8 of styleableAttrsR1.
     */
    public static final int[] styleableAttrsM3 = {16842752, 16842970, 2130968660, 2130968775, 2130968822, 2130968912, 2130968924, 2130968975,
            2130968977, 2130968978, 2130968991, 2130968994, 2130968995, 2130969071, 2130969104, 2130969146,
            2130969162, 2130969334, 2130969359, 2130969362, 2130969371, 2130969372, 2130969373, 2130969374,
            2130969379, 2130969387, 2130969388, 2130969390, 2130969391, 2130969392, 2130969393, 2130969394,
            2130969503, 2130969514, 2130969515, 2130969516, 2130969517, 2130969518, 2130969519, 2130969520,
            2130969521, 2130969522, 2130969523, 2130969524, 2130969525, 2130969526, 2130969569, 2130969660,
            2130969733, 2130969806};

    public static final int[] styleableAttrsP3 = {16842964, 2130968658, 2130968659};

    /**
     * 16842960 leads this array and also appears at index 0 of styleableAttrsP, index 1 of
     * styleableAttrsR1 and index 2 of styleableAttrsY1.
     */
    public static final int[] styleableAttrsT3 = {16842960, 16842994, 16842995};
}
