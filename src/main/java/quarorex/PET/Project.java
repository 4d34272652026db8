package quarorex.PET;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The project is its own iterator, so only one iteration can be active at a time; a nested loop or
 * a call to getPile resets the shared index.
 */
public class Project extends ProjectHeader implements Iterable<Pile>, Iterator<Pile> {

   //keep piles of all subsites together in one array
   private ArrayList<Pile> mPiles;

   //subsite whose piles are iterated
   private String mCurrentSubSite;

   //index currently being iterated
   private int mIndex;

   //used for auto numbering new pile names
   private String mLastUsedName = "";

   public Project() {
      mPiles = new ArrayList<>(50);
      reset();
   }

   public boolean isLoaded() {
      // clear() sets mProjectFolder to null; createNew and open set it.
      return mProjectFolder != null;
   }

   //closes current project if any and creates a new Project
   public void createNew(File folder) throws Exception {
      if (!folder.exists()) {
         folder.mkdirs();
      }
      clear();
      generateUniqueProjectID();
      // The folder is assigned after clear(), because clear sets it to null; save() then writes
      // project.ini into the folder.
      mProjectFolder = folder;
      this.save();
   }

   public void clear() {
      mPiles.clear();
      reset();
      mTitle = "";
      mSubTitle = "";
      mProjectFolder = null;
      try {
         setSubSite(Globals.DefaultSubSite);
      } catch (Exception ignore) {

      }
   }

   @Override
   public void setSubSite(String subSite) {
      // Subsite names are compared ignoring case here, but iteration matches them with case. A
      // project with no subsite yet takes any.
      if (subSite.equalsIgnoreCase(mCurrentSubSite)) return;
      mCurrentSubSite = subSite;
      mLastUsedName = "";
      // Changing the subsite clears the name suggestion and restarts iteration.
      reset();
   }

   //opens Project folder
   @Override
   public void open(File folder) throws Exception {
      super.open(folder);
      // listFiles returns null if the folder cannot be read, and the loop would then fail.
      File[] list = folder.listFiles();
      ArrayList<Pile> pileList = new ArrayList<>();
      int badFiles = 0;
      for (File file : list) {
         if (file.getName().endsWith(Globals.FILE_EXTENSION)) {
            Pile p = new Pile();
            try {
               p.load(file, false);
               // Each pile is loaded and added separately, so good piles are kept even when other
               // files fail to load.
               addIfNew(p);
            } catch (Pile.PileException ignored) {
               ++badFiles;
            } catch (IOException e) {
               ++badFiles;
            }
         }
      }
      mLastUsedName = "";
      fixCurrentSubSite();
      // The exception is thrown only after all readable piles have been added, so the project
      // stays usable when some files are bad.
      if (badFiles > 0) {
         String mess = PETApplication.getResourceString(R.string.badPilesFound);
         mess = String.format(mess, badFiles);
         throw new Exception(mess);
      }
   }

   private void fixCurrentSubSite() {
      String subSites[] = getSubSiteNames();
      for (String s : subSites) {
         // The subsite that is iterated is corrected when it has no piles left.
         if (mCurrentSubSite.compareToIgnoreCase(s) == 0) return;
      }
      if (subSites.length > 0) {
         mCurrentSubSite = subSites[0];
      } else {
         mCurrentSubSite = Globals.DefaultSubSite;
      }
   }

   public Pile getPile(int index) {
      reset();
      // Skips index piles of the current subsite, so it costs O(n) per call and returns null once
      // past the end.
      for (int i = 0; i < index; i++) next();
      return next();
   }

   //deletes pile as well as pile file from Project folder
   public void delete(Pile pile) throws Exception {
      // The file is deleted before the pile is removed from the list, and the result of delete()
      // is ignored.
      pile.getFile().delete();
      mPiles.remove(pile);
      fixCurrentSubSite();
      reset();
   }

   @Override
   public int getTotalPileCount() {
      return mPiles.size();
   }

   //retuns this object
   @Override
   public Iterator<Pile> iterator() {
      reset();
      return this;
   }

   private void sort() {
      Collections.sort(mPiles, new PileComparator());
   }

   public Project reset() {
      mIndex = -1;
      return this;
   }

   @Override
   public String getSubSite() {
      return mCurrentSubSite == null ? Globals.DefaultSubSite : mCurrentSubSite;
   }

   //makes list of distinct sub site names in current project
   public String[] getSubSiteNames() {
      ArrayList<String> result = new ArrayList<>(10);
      for (Pile pile : mPiles) {
         if (result.contains(pile.getSubSiteName())) continue;
         result.add(pile.getSubSiteName());
      }
      String ar[] = new String[result.size()];
      result.toArray(ar);
      return ar;
   }

   public void setLastUsedName(String name) {
      mLastUsedName = name;
   }

   public void addIfNew(Pile pile) throws Exception {
      if (mPiles.contains(pile)) return;
      boolean doSave = false;
      // A pile missing either ID is reloaded in full and saved again once the IDs are filled in.
      if (pile.getProjectID().isEmpty() || pile.getID().isEmpty()) { //no project ID or no pile id
         doSave = true;
         pile.fullReload();
      }
      if (pile.getProjectID().isEmpty()) {
         pile.setProjectID(getProjectID());
      } else { //make sure project IDs match
         // A pile belonging to another project is quietly skipped.
         if (!getProjectID().equals(pile.getProjectID())) return;
      }
      if (pile.getID().isEmpty()) {
         pile.generateUniqueID();
      } else {
         for (Pile p : mPiles) {
            // A pile whose ID is already in the list is a duplicate and is skipped.
            if (pile.getID().equals(p.getID())) return;
         }
      }
      if (doSave) {
         pile.save(mProjectFolder);
      }
      mPiles.add(pile);
      mLastUsedName = pile.getPileName();
      // Adding a pile switches the current subsite to that pile's subsite and makes its name the
      // base for suggestions.
      mCurrentSubSite = pile.getSubSiteName();
      reset();
      sort();
   }

   public boolean hasPileName(String name) {
      for (Pile pile : mPiles) {
         if (mCurrentSubSite.compareTo(pile.getSubSiteName()) != 0) continue;
         if (name.compareToIgnoreCase(pile.getPileName()) == 0) return true;
      }
      return false;
   }


   //Strips last digits then increases or decreases numeric value of that and appends back to the rest of name as a suggestion for new pile
   public String getSuggestedNewPileName(int increment) {
      int digitIndex;
      String result;
      // With no last name, the suggestion is "1".
      if (mLastUsedName.length() == 0) return "1";
      //find last non digit character in the pile name
      for (digitIndex = mLastUsedName.length() - 1; digitIndex >= 0; --digitIndex) {
         if (!isDigit(mLastUsedName.charAt(digitIndex))) break;
      }
      //get digit part of name and convert it to integer
      int digits = 0;
      try {
         result = mLastUsedName.substring(digitIndex + 1);
         // A name with no trailing digits gives an empty string, parseInt fails, and the number
         // counts as 0: "A" with increment 1 gives "A1", and "P09" gives "P10". Digits beyond int
         // range also count as 0.
         digits = Integer.parseInt(result);
      } catch (NumberFormatException ignored) {
      }
      result = Integer.toString(digits + increment);
      return (digitIndex < 0 ? "" : mLastUsedName.substring(0, digitIndex + 1)) + result;
   }

   private boolean isDigit(char ch) {
      return ch >= '0' && ch <= '9';
   }


   public boolean canIncrementPileName() {
      return mLastUsedName.length() > 0;
   }

   public boolean canDecrementPileName() {
      return mLastUsedName.length() > 0;
   }


   //returns true if pile name is different from all other pile names and Sun site name is not empty
   public boolean canSavePile(Pile pile) {
      if (pile.getPileName().trim().length() == 0) {
         String mess = PETApplication.getResourceString(R.string.pleaseEnterPileName);
         pile.setPrompt(mess);
         pile.setProperty(Pile.PileProperty.eName);
         return false;
      }
      if (pile.getSubSiteName().trim().length() == 0) {
         String mess = PETApplication.getResourceString(R.string.subSiteMustNotBeEmpty);
         pile.setPrompt(mess);
         pile.setProperty(Pile.PileProperty.eSubSite);
         return false;
      }
      for (Pile p : mPiles) {
         // IDs are compared with ==, so the pile being edited is skipped only when it is the same
         // object or has an identical ID value.
         if (p.getUniqueID() == pile.getUniqueID()) continue;
         if (pile.getSubSiteName().compareToIgnoreCase(p.getSubSiteName()) == 0) {
            if (pile.getPileName().compareToIgnoreCase(p.getPileName()) == 0) {
               String mess = PETApplication.getResourceString(R.string.subSiteAlreadyContainsPile);
               mess = String.format(mess, pile.getPileName());
               pile.setPrompt(mess);
               pile.setProperty(Pile.PileProperty.eName);
               return false;
            }
         }
      }

      pile.setPrompt(null);
      return true;
   }

   //generates summary text of total and tested piles per sub site
   public String SummaryText() {
      String result;
      int pileCount, totalPileCount, totalTestedPiles, subSiteTestedPiles;
      // Columns are padded to 15, 6 and 6 characters, left aligned; longer names push the other
      // columns to the right.
      result = String.format("%-15s %-6s %-6s\n", "Subsite", "Total", "Tested");
      totalPileCount = mPiles.size();
      totalTestedPiles = 0;
      for (String subSite : getSubSiteNames()) {
         pileCount = subSiteTestedPiles = 0;

         for (Pile pile : mPiles) {
            // Matched with case, as the names are listed and iterated.
            if (pile.getSubSiteName().compareTo(subSite) != 0) continue;
            ++pileCount;
            // Blank piles are counted in the total but not as tested.
            if (pile.isBlank()) continue;
            ++totalTestedPiles;
            ++subSiteTestedPiles;
         }

         result += String.format("%-15s %-6s %-6s\n", subSite, pileCount, subSiteTestedPiles);
      }
      result += String.format("%-15s %-6s %-6s\n", "---", "---", "---");
      result += String.format("%-15s %-6s %-6s\n", "Total", totalPileCount, totalTestedPiles);
      return result;
   }

   @Override
   public boolean hasNext() {
      int index = mIndex + 1;
      while (index < mPiles.size()) {
         Pile pile = mPiles.get(index);
         // The subsite must match with case here, so piles whose subsite differs only in case are
         // not visited.
         if (mCurrentSubSite.compareTo(pile.getSubSiteName()) == 0) return true;
         ++index;
      }
      return false;
   }

   @Override
   public Pile next() {
      while (true) {
         ++mIndex;
         if (mIndex >= mPiles.size()) break;
         Pile pile = mPiles.get(mIndex);
         if (mCurrentSubSite.compareTo(pile.getSubSiteName())==0) return pile;
      }
      return null;
   }

   @Override
   public void remove() {
   }

   //creates a zip file of current project
   public String zip() {
      String fileName = String.format(Locale.US, "/%s.%s", mProjectFolder.getName(), "PETProject");
      byte[] buffer = new byte[10000];
      int count;
      String zipFileName = PETApplication.getContext().getExternalCacheDir() + fileName;
      File files[] = getPath().listFiles();
      // When the folder cannot be listed, the path is returned even though no zip was written.
      if (files == null) return zipFileName;
      try (FileOutputStream dest = new FileOutputStream(zipFileName);
           ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest))) {
         for (File file : files) {
            String name = file.getName();
            // Earlier zips and the .PETProject archive itself are skipped, so a zip never contains
            // itself.
            if (name.endsWith(".zip")) continue;
            if (name.endsWith("PETProject")) continue;
            try (FileInputStream fi = new FileInputStream(file);
                 BufferedInputStream origin = new BufferedInputStream(fi, buffer.length)) {
               ZipEntry entry = new ZipEntry(file.getName());
               out.putNextEntry(entry);
               while ((count = origin.read(buffer, 0, buffer.length)) != -1) {
                  out.write(buffer, 0, count);
               }
            }
         }
      } catch (Exception e) {
         // Any failure returns null, and the caller reports that the project could not be shared;
         // the streams are closed either way.
         zipFileName = null;
      }
      return zipFileName;
   }

   //Comparator for sorting piles inside project in alphabeting order
   public class PileComparator implements Comparator<Pile> {
      //Use for numeric pile names
      private boolean isNumeric(String s) {
         for (char ch : s.toCharArray()) {
            if (ch < '0' || ch > '9') return false;
         }
         return true;
      }

      @Override
      public int compare(Pile pile1, Pile pile2) {
         String s1 = pile1.getPileName(),
            s2 = pile2.getPileName();
         // Names made only of digits are compared as numbers, so "2" comes before "10", and come
         // before mixed names; mixed names are compared as text ignoring case.
         int PerformAlphabetic = 1; //if -1 results are reversed
         if (isNumeric(s1) != isNumeric(s2)) return (isNumeric(s1) ? -1 : 1) * PerformAlphabetic;
         try {
            if (isNumeric(s1) && isNumeric(s2)) {
               // An empty name counts as numeric, and parseInt then throws, so it falls back to
               // comparing as text. So do digit strings beyond int range.
               int x1 = Integer.parseInt(s1), x2 = Integer.parseInt(s2);
               if (x1 == x2) return 0;
               if (x1 < x2) return -1 * PerformAlphabetic;
               return PerformAlphabetic;
            }
         } catch (NumberFormatException ignored) {
         }
         return s1.compareToIgnoreCase(s2) * PerformAlphabetic;
      }
   }

}
