/*
 * Holds integer resource ids grouped by resource kind in nested holder classes, plus attribute
 * arrays with index constants for reading styled attributes. Every member is a static constant and
 * each class has only a private constructor, so nothing here is instantiated or computed. Callers
 * pass these ids to Android resource lookups, such as the theme helpers that call
 * obtainStyledAttributes with attribute ids. The Styleable arrays reuse many Attr ids, and the
 * position of each id in its array is the index its value gets in the resulting TypedArray.
 */
package resources;

public final class AppResources {

    /**
     * The private constructor keeps this a namespace; only the nested static classes carry data.
     */
    private AppResources() {}

    public static final class Attr {
        /**
         * attrA is also the last entry of Styleable.styleableA, so it can be read alone or through
         * that array at index styleableA_2.
         */
        public static final int attrA = 2130903092;
        /**
         * attrB is the only Attr constant that appears in no Styleable array, so it can only be
         * read on its own.
         */
        public static final int attrB = 2130903298;
        /**
         * attrC sits at index 5 of Styleable.styleableE, followed there by attrJ, attrK, attrL and
         * attrU at indices 6 to 9.
         */
        public static final int attrC = 2130903454;
        /**
         * attrD through attrI fill positions 0 to 5 of Styleable.styleableD, in this order.
         */
        public static final int attrD = 2130903456;
        public static final int attrE = 2130903457;
        public static final int attrF = 2130903458;
        public static final int attrG = 2130903459;
        public static final int attrH = 2130903460;
        public static final int attrI = 2130903461;
        public static final int attrJ = 2130903463;
        public static final int attrK = 2130903464;
        public static final int attrL = 2130903465;
        /**
         * attrM and attrT together form Styleable.styleableB, with attrM at index 0.
         */
        public static final int attrM = 2130903540;
        /**
         * attrN through attrS fill positions 1 to 6 of Styleable.styleableC.
         */
        public static final int attrN = 2130903549;
        public static final int attrO = 2130903550;
        public static final int attrP = 2130903551;
        public static final int attrQ = 2130903596;
        public static final int attrR = 2130903605;
        public static final int attrS = 2130903606;
        public static final int attrT = 2130903833;
        public static final int attrU = 2130903981;

        private Attr() {}
    }

    /**
     * These ints are ids of boolean resources, not the boolean values; the values come from
     * Resources at run time.
     */
    public static final class Bool {
        public static final int boolA = 2131034343;
        public static final int boolB = 2131034344;
        public static final int boolC = 2131034357;
        public static final int boolD = 2131034359;

        private Bool() {}
    }

    /**
     * Ids of color resources, not ARGB values; passing one straight to VideoUtils.withAlpha or
     * isDarkColor would treat the id's bits as a color.
     */
    public static final class Color2 {
        public static final int colorA = 2131100511;
        public static final int colorB = 2131100512;
        public static final int colorC = 2131100513;
        public static final int colorD = 2131100514;
        public static final int colorE = 2131100515;
        public static final int colorF = 2131100516;
        public static final int colorG = 2131100517;
        /**
         * colorH begins a second contiguous run of ids, separate from the run colorA through
         * colorG.
         */
        public static final int colorH = 2131100845;
        public static final int colorI = 2131100846;
        public static final int colorJ = 2131100847;
        public static final int colorK = 2131100848;
        public static final int colorL = 2131100849;
        public static final int colorM = 2131100850;
        public static final int colorN = 2131100851;
        public static final int colorO = 2131100852;
        public static final int colorP = 2131100853;
        public static final int colorQ = 2131100854;
        public static final int colorR = 2131100855;
        public static final int colorS = 2131100856;
        public static final int colorT = 2131100857;
        public static final int colorU = 2131100858;
        public static final int colorV = 2131100859;

        private Color2() {}
    }

    /**
     * Ids of dimension resources; the sizes come from Resources at run time, scaled for the
     * device, so these ints are not pixel counts.
     */
    public static final class Dimen {
        public static final int dimenA = 2131165399;
        public static final int dimenB = 2131165400;
        public static final int dimenC = 2131165401;
        public static final int dimenD = 2131165402;
        public static final int dimenE = 2131165403;
        public static final int dimenF = 2131165404;
        public static final int dimenG = 2131165405;
        public static final int dimenH = 2131165406;
        public static final int dimenI = 2131165407;
        public static final int dimenJ = 2131165408;
        public static final int dimenK = 2131165409;
        public static final int dimenL = 2131165410;

        private Dimen() {}
    }

    /**
     * Ids of drawable resources; declaration order has no effect, so the drawableBig group can
     * precede the A to Z group even though its ids are larger.
     */
    public static final class Drawable2 {
        public static final int drawableBigA = 2131231268;
        public static final int drawableBigB = 2131231291;
        public static final int drawableBigC = 2131231292;
        public static final int drawableBigD = 2131231293;
        public static final int drawableBigE = 2131231299;
        public static final int drawableBigF = 2131231300;
        public static final int drawableBigG = 2131231322;
        public static final int drawableBigH = 2131231323;
        public static final int drawableBigI = 2131231336;
        public static final int drawableA = 2131230794;
        public static final int drawableB = 2131230796;
        public static final int drawableC = 2131230797;
        public static final int drawableD = 2131230803;
        public static final int drawableE = 2131230804;
        public static final int drawableF = 2131230822;
        public static final int drawableG = 2131230831;
        public static final int drawableH = 2131230832;
        public static final int drawableI = 2131230889;
        public static final int drawableJ = 2131230963;
        public static final int drawableK = 2131231008;
        public static final int drawableL = 2131231030;
        public static final int drawableM = 2131231031;
        public static final int drawableN = 2131231043;
        public static final int drawableO = 2131231046;
        public static final int drawableP = 2131231086;
        public static final int drawableQ = 2131231088;
        public static final int drawableR = 2131231089;
        public static final int drawableS = 2131231165;
        public static final int drawableT = 2131231166;
        public static final int drawableU = 2131231167;
        public static final int drawableV = 2131231168;
        public static final int drawableW = 2131231169;
        public static final int drawableX = 2131231202;
        public static final int drawableY = 2131231204;
        public static final int drawableZ = 2131231205;

        private Drawable2() {}
    }

    /**
     * A single id resource, used by its constant rather than its value.
     */
    public static final class Id {
        public static final int idA = 2131296277;

        private Id() {}
    }

    /**
     * Ids of layout resources; each names a layout definition, not a created view.
     */
    public static final class Layout {
        public static final int layoutA = 2131427464;
        public static final int layoutB = 2131427465;
        public static final int layoutC = 2131427472;
        public static final int layoutD = 2131427473;
        public static final int layoutE = 2131427477;
        public static final int layoutF = 2131427478;

        private Layout() {}
    }

    /**
     * Holds one string resource id; the text itself is resolved through Resources at run time.
     */
    public static final class Str {
        public static final int stringA = 2131755293;

        private Str() {}
    }

    /**
     * Ids of style resources, which can serve as a default style or theme when resolving
     * attributes.
     */
    public static final class Style {
        public static final int styleA = 2131820952;
        public static final int styleB = 2131820953;
        public static final int styleC = 2131820955;
        public static final int styleD = 2131820958;
        public static final int styleE = 2131820960;
        public static final int styleF = 2131821194;
        public static final int styleG = 2131821195;
        public static final int styleH = 2131821331;

        private Style() {}
    }

    // Attribute arrays, each followed by the indices into it
    public static final class Styleable {
        /**
         * Every array here lists ids in ascending order. obtainStyledAttributes returns a
         * TypedArray whose entry i holds the value for array element i, so styleableA_2 reads the
         * value of attrA.
         */
        public static final int[] styleableA = {16843173, 16843551, 2130903092};
        /**
         * Each index constant equals its suffix and has to move with any reordering of the array;
         * otherwise reads land on the wrong attribute.
         */
        public static final int styleableA_0 = 0;
        public static final int styleableA_1 = 1;
        public static final int styleableA_2 = 2;
        /**
         * Both entries are Attr constants, attrM at index 0 and attrT at index 1.
         */
        public static final int[] styleableB = {2130903540, 2130903833};
        public static final int styleableB_0 = 0;
        public static final int styleableB_1 = 1;
        /**
         * Entry 0 has no matching Attr constant; entries 1 to 6 are attrN through attrS, so
         * styleableC_4 reads attrQ.
         */
        public static final int[] styleableC = {16842931, 2130903549, 2130903550, 2130903551, 2130903596, 2130903605, 2130903606};
        public static final int styleableC_0 = 0;
        public static final int styleableC_1 = 1;
        public static final int styleableC_2 = 2;
        public static final int styleableC_3 = 3;
        public static final int styleableC_4 = 4;
        public static final int styleableC_5 = 5;
        public static final int styleableC_6 = 6;
        /**
         * The first six entries are attrD through attrI; the last has no matching Attr constant,
         * so its value is reachable only as styleableD_6.
         */
        public static final int[] styleableD = {2130903456, 2130903457, 2130903458, 2130903459, 2130903460, 2130903461, 2130903462};
        public static final int styleableD_0 = 0;
        public static final int styleableD_1 = 1;
        public static final int styleableD_2 = 2;
        public static final int styleableD_3 = 3;
        public static final int styleableD_4 = 4;
        public static final int styleableD_5 = 5;
        public static final int styleableD_6 = 6;
        /**
         * The first five entries have no Attr constant; from index 5 on they are attrC, attrJ,
         * attrK, attrL and attrU, so styleableE_8 reads attrL.
         */
        public static final int[] styleableE = {16844082, 16844083, 16844095, 16844143, 16844144, 2130903454, 2130903463, 2130903464, 2130903465, 2130903981};
        public static final int styleableE_0 = 0;
        public static final int styleableE_1 = 1;
        public static final int styleableE_2 = 2;
        public static final int styleableE_3 = 3;
        public static final int styleableE_4 = 4;
        public static final int styleableE_5 = 5;
        public static final int styleableE_6 = 6;
        public static final int styleableE_7 = 7;
        public static final int styleableE_8 = 8;
        public static final int styleableE_9 = 9;
        /**
         * None of these twelve ids has an Attr constant, so their values are read only through
         * styleableF_0 to styleableF_11.
         */
        public static final int[] styleableF = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static final int styleableF_0 = 0;
        public static final int styleableF_1 = 1;
        public static final int styleableF_2 = 2;
        public static final int styleableF_3 = 3;
        public static final int styleableF_4 = 4;
        public static final int styleableF_5 = 5;
        public static final int styleableF_6 = 6;
        public static final int styleableF_7 = 7;
        public static final int styleableF_8 = 8;
        public static final int styleableF_9 = 9;
        public static final int styleableF_10 = 10;
        public static final int styleableF_11 = 11;
        /**
         * Shares its first id with styleableA, so a TypedArray built from either array holds that
         * attribute at index 0.
         */
        public static final int[] styleableG = {16843173, 16844052};
        public static final int styleableG_0 = 0;
        public static final int styleableG_1 = 1;

        /**
         * Like the other holders, this class has only a private constructor and is used only
         * through its static fields.
         */
        private Styleable() {}
    }
}
