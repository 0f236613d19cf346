package cern.fesa.utils.file;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Various file utilities.
 */
public class FileUtils {

   /**
    * Lists only direct children whose names end in ".cpp" or ".h", sorted by path; an unlistable
    * directory gives an empty set that cannot be modified.
    */
   public static Set<File> listCppSources(File directory) {
	   File[] sources = directory.listFiles(new FileFilter() {
			
			@Override
			public boolean accept(File pathname) {
				String name = pathname.getName();
				if(!(name.endsWith(".cpp") || name.endsWith(".h"))){
					return false;
				}
				return true;
			}
		});
		
		if(sources != null){
			return new TreeSet<File>(Arrays.asList(sources));
		}
		return Collections.emptySet();

	}
   
   /**
    * Direct subdirectories only, sorted by path; empty when the directory cannot be listed.
    */
   public static Set<File> listDirectories(File directory) {
	   File[] directories = directory.listFiles(new FileFilter() {
			
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
	   });
		
	   if(directories != null){
		   return new TreeSet<File>(Arrays.asList(directories));
	   }
	   return Collections.emptySet();
   }
   
   /**
    * Plain files only, sorted by path; same empty-set rule as the other listings.
    */
   public static Set<File> listFiles(File directory) {
	   File[] directories = directory.listFiles(new FileFilter() {
			
			@Override
			public boolean accept(File pathname) {
				return pathname.isFile();
			}
	   });
		
	   if(directories != null){
		   return new TreeSet<File>(Arrays.asList(directories));
	   }
	   return Collections.emptySet();
   }

	/**
	 * Each existing plain file is renamed in place, e.g. Foo.cpp to Foo.cpp.obsolete; directories
	 * and missing entries are left as they are.
	 */
	public static void markObsolete(Set<File> obsoleteSources) {
		for(File f: obsoleteSources){
			if(f.isFile()){
				f.renameTo(new File(f.getParent(),f.getName()+".obsolete"));
			}
		}
	}

	/**
	 * Copy content from src to dest. Works with files and directories.
	 * @param src source file or directory
	 * @param dest destination file or directory
	 * @throws IOException
	 */
	public static void copy(File src, File dest) throws IOException  {
		// A null argument, or a source that is neither file nor directory, makes this do nothing.
		if(src != null && dest != null){
			if(src.isFile()){
				org.apache.commons.io.FileUtils.copyFile(src, dest);
			} else if(src.isDirectory()){
				org.apache.commons.io.FileUtils.copyDirectory(src, dest);
			}
		}
	}
	
	/**
	 * delete a file/directory, work with directory
	 * @param file file or directory to be deleted
	 * @return the result of deleting a plain file; false for directories and anything else
	 * @throws IOException
	 */
	public static boolean delete(File file) throws IOException  {
		if(file != null){
			if(file.isDirectory()){
				org.apache.commons.io.FileUtils.deleteDirectory(file);
			} else if(file.isFile()){
				return file.delete();
			}
		}
		return false;
	}
	public static String readFile(File file) throws IOException {
	    byte[] encoded = Files.readAllBytes(Paths.get(file.toURI()));
	    // Bytes are decoded with the platform default charset, so the same file may read
	    // differently on another machine.
	    Charset charset = Charset.defaultCharset();
	    String content = charset.decode(ByteBuffer.wrap(encoded)).toString();
	    return content;
	} 
	public static void writeFile(File file, String content) 
			throws IOException {
		if(file.exists() == false) {
			file.createNewFile();
		}
		// PrintWriter replaces any existing content; closing the writer flushes it.
		try (final PrintWriter out = new PrintWriter(file)) {
			out.print(content);
		}
	}
	/**
	 * Get the extension of a file. In the name, anything from
	 * the last fullstop on is considered to be an extension, e.g.:
	 * a.b.c.d.txt.e.f -> .f
	 * 
	 * The approach is extremely simple and dumb, but it
	 * works for most cases. It also works for paths (where
	 * it gets the extension of the last element in the path
	 * and thus the file).
	 * 
	 * @return An empty string if there is none
	 */
	public static String getExtension(File file) {
		String name = file.getName();
		// The dot is kept: "Foo.tar.gz" gives ".gz", and a hidden name like ".project" is returned
		// whole.
		int extensionDotIndex = name.lastIndexOf('.');
		if(extensionDotIndex != -1) {
			return name.substring(extensionDotIndex);
		} else {
			return "";
		}
	}
	
	/**
	 * Simple and dumb function to get the name of the file
	 * without any extension.
	 */
	public static String getNameWithoutExtension(File file) {
		String name = file.getName();
		// "Foo.tar.gz" gives "Foo.tar"; ".project" gives an empty string.
		int extensionDotIndex = name.lastIndexOf('.');
		if(extensionDotIndex != -1) {
			name = name.substring(0, extensionDotIndex);
		}
		return name;
	}
	/**
	 * Get a list of source files (header and implementation)
	 * @param fileName name of the file without extension
	 * @param folder folder where the file is located
	 * @return List of files matching source and header
	 */
	public static List<File> getSourceFiles(String fileName, File folder){
		// The files need not exist; the header always comes first, then the implementation.
		List<File> sourceFiles = new ArrayList<File>();
		
		File hFile = new File(folder.getAbsolutePath(), fileName + ".h");
		sourceFiles.add(hFile);
		File cppFile = new File(folder.getAbsolutePath(), fileName + ".cpp");
		sourceFiles.add(cppFile);
		
		return sourceFiles;
	}
	
	public static void deleteFolderContent(File folder, boolean includeHiddenFiles) throws IOException{
		if(folder.exists() && folder.isDirectory()){
			String[] files = folder.list();
			for(String file: files){
				// Hidden here means the name starts with "."; the folder itself is never removed.
				if(!includeHiddenFiles && file.startsWith(".")){
					continue;
				}
				File toDelete = new File(folder, file);
				FileUtils.delete(toDelete);
			}
		}
	}

}
