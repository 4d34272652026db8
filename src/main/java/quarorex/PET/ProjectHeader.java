/*
 * Holds the header data of a project folder: title, subtitle, current subsite and a project ID,
 * kept in project.ini under the Titles, subsites and General sections through INIFile. open sets
 * the folder, counts the pile files by extension and reads the header. save writes the header back
 * and then uploads the ini file when Dropbox is connected. The folder must be set, by open or by a
 * subclass, before save, getName or getPath are used, since they all build on mProjectFolder.
 */
package quarorex.PET;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Objects;
import java.util.UUID;

//Base and minimal class with contents of Project
public class ProjectHeader {

   protected String mTitle, mSubTitle;
   protected String mSubSite;
   //unique key identifying the project
   protected String mProjectID;

   protected static final String CONFIG_FILE_NAME = "project.ini";

   private static final String CURRENT_NAME = "CurrentName";
   private static final String SUBSITES = "subsites";
   private static final String TITLES = "Titles";
   private static final String GENERAL = "General";
   private static final String TITLE = "Title";
   private static final String SUB_TITLE = "SubTitle";
   private static final String ID = "ID";
   /**
    * Number of pile files found by open; nothing here updates it when piles are added or removed
    * afterwards.
    */
   private int mTotalPileCount;

   //reference to the folder currently open
   protected File mProjectFolder;

   public String getSubSite() {
      return mSubSite;
   }

   public String getProjectID() {
      return mProjectID;
   }

   public void generateUniqueProjectID() {
      mProjectID = UUID.randomUUID().toString();
   }

   public void setSubSite(String mSubSite) {
      // Objects.equals treats two nulls as equal, so null values compare without error.
      if (Objects.equals(mSubSite, this.mSubSite)) return;
      this.mSubSite = mSubSite;
   }

   public String getTitle() {
      return mTitle;
   }

   public void setTitle(String mTitle) {
      if (Objects.equals(mTitle, this.mTitle)) return;
      this.mTitle = mTitle;
   }

   public String getSubTitle() {
      return mSubTitle;
   }

   public void setSubTitle(String mSubTitle) {
      if (Objects.equals(mSubTitle, this.mSubTitle)) return;
      this.mSubTitle = mSubTitle;
   }


   //generates ini file full path
   private String getINIFilePath() {
      // For example, folder /x/P gives /x/P/project.ini.
      return mProjectFolder + File.separator + CONFIG_FILE_NAME;
   }

   protected void save() throws Exception {
      try {
         INIFile file = new INIFile(getINIFilePath());
         file.set(TITLES, TITLE, mTitle);
         file.set(TITLES, SUB_TITLE, mSubTitle);
         file.set(SUBSITES, CURRENT_NAME, mSubSite);
         file.set(GENERAL, ID, mProjectID);
         file.save();
         saveToDropBox();
      } catch (Exception e) {
         // Any failure, including one from the Dropbox upload, becomes a single exception that
         // names the ini path and keeps the original message.
         throw new Exception("Could not save project file\n" + getINIFilePath() + "\nmake sure the file is not write-protected\n" + e.getMessage());
      }
   }

   //if DropBox integration enabled, upload project file to DropBox
   private void saveToDropBox() {
      if (DropBoxLoginActivity.isConnected()) {
         DropBoxUploader uploader = new DropBoxUploader();
         String filePath = getINIFilePath();
         File localFile = new File(filePath);
         if (localFile.exists()) {
            // The upload runs only after the local save and only if the file exists, passing the
            // folder name and the ini file name.
            uploader.upload(localFile, getName(), CONFIG_FILE_NAME, null);
         }
      }
   }

   public String getName() {
      return mProjectFolder.getName();
   }

   @SuppressWarnings("ConstantConditions")
   //Opens Project folder
   public void open(File folder) throws Exception {
      mProjectFolder = folder;
      FilenameFilter filter = (dir, name) -> name.endsWith(Globals.FILE_EXTENSION);
      File[] list = folder.listFiles(filter);
      // listFiles returns null when the folder cannot be listed, which counts as zero piles.
      mTotalPileCount = list == null ? 0 : list.length;
      INIFile config = new INIFile(getINIFilePath());
      mTitle = config.get(TITLES, TITLE, "");
      mSubTitle = config.get(TITLES, SUB_TITLE, "");
      // A missing subsite key falls back to the default subsite, and missing titles become empty
      // strings.
      mSubSite = config.get(SUBSITES, CURRENT_NAME, Globals.DefaultSubSite);
      mProjectID = config.get(GENERAL, ID, "");
      // A project without an ID gets a new random UUID, which reaches the file only on the next
      // save.
      if (mProjectID.isEmpty()) {
         generateUniqueProjectID();
      }
   }

   public File getPath() {
      return mProjectFolder;
   }

   //a project folder contains the project ini file
   public static boolean isProjectFolder(File folder) {
      // A folder counts as a project only if it is a directory holding project.ini; the ini file's
      // contents are not checked.
      if (!folder.isDirectory()) return false;
      File ini = new File(folder.getAbsolutePath() + File.separator + CONFIG_FILE_NAME);
      return ini.exists();
   }

   public int getTotalPileCount() {
      return mTotalPileCount;
   }

}
