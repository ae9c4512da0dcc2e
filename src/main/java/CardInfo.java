/**
 * This class holds one SD card as the engines build and read it
 */

  public class CardInfo

  {
        // partition type names, by the index that the engines keep in fmt1 and fmt2
        static final String[] PTYPES = {"?", "FAT12", "FAT16", "FAT32"};

        int id, si, fmt1, fmt2, psize1, psize2;
        String ss, pl1, pl2, newpl1, newpl2;
        boolean rw, bt, p2;

    public CardInfo (int id, String ss, int si, boolean rw, boolean bt, boolean p2, int fmt1,
        int fmt2, String pl1, String pl2, int psize1, int psize2)
    {
        this.id = id; this.ss = ss; this.si = si; this.rw = rw; this.bt = bt; this.p2 = p2;
        this.fmt1 = fmt1; this.fmt2 = fmt2; this.pl1 = pl1; this.pl2 = pl2;
        this.psize1 = psize1; this.psize2 = psize2;
        // a format or a partition writes these labels
        newpl1 = pl1;
        newpl2 = pl2;
    } // end-of-CardInfo

  } // end of CardInfo

// end of CardInfo.java
