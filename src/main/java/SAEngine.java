/**
 * This class defines the interface between the engine and the UI
 * class Stick. It is intended that the engine does ALL the work
 * (i.e. accessing/modifying the SDCARDS & text fields on the UI). The
 * UI only provides user interaction modules
 */

    public interface SAEngine

    {
        public boolean setUI (Stick ui);
        public String getDString(int id);
        public CardInfo[] getCardInfo();
        /**
         * Steps count down: 4 partitions, 3 formats, 2 makes bootable, 1 copies files, and each
         * step also runs all lower steps.
         */
        public boolean doTasks (CardInfo card, String source, boolean fat32, int step);
        public void doCleanup (CardInfo card);
        public boolean doEject (CardInfo card);


    } // end of all SAEngine interface methods

// end of SAEngine.java
