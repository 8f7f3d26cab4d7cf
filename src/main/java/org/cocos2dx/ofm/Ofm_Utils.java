/*
 * Static helpers that prepare the game's writable resource folder and read its version data.
 * setCurrentActivity, setPackageName and SetAssetsPath fill shared fields that every method relies
 * on, so they must run before any copy or read. unzipAndCopyAssetsTo creates <assetsDir>/assets,
 * copies version.meta and notify.meta into it from the APK, and copies libhellocpp.so into the
 * app's files dir. getLocalResVersion and InitMiniTipInfo then read the copied XML, while
 * getAppResVersion reads the APK's own version.meta.
 */
package org.cocos2dx.ofm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Ofm_Utils {

	/**
	 * Opens APK assets and, in copyLib, the private output file; it stays null until
	 * setCurrentActivity.
	 */
	private static Activity m_CurrentActivity = null;
	private static String m_AssetsDir = null;
	private static String m_PackageName = null;


	private static String m_PackagePath = null;


	/**
	 * Filled by CountAssetsWithoutVersion from the size attribute of version.meta.
	 */
	public static int m_FilesCount = 0;
	public static int m_CopyCount = 0;
	
	/**
	 * Parsed from the local version.meta by getLocalResVersion; -1 means not yet read or a failed
	 * read, and "1.0.0" is the fallback string.
	 */
	private static int m_nCurVersion = -1;
	private static String m_sCurVersion = "1.0.0";
	
	public static void setCurrentActivity(Activity mActivity){
		m_CurrentActivity = mActivity;
	}
	public static void setPackageName(String sPkName){
		m_PackageName = sPkName;
	}
	
	public static void setPackagePah(String spkPath){
		m_PackagePath = spkPath;
	}

	public static void SetAssetsPath(String assetsPath){
		m_AssetsDir = assetsPath;
	}

	public static String GetAssetsPath(){
		return m_AssetsDir;
	}
	
	public static int GetCurVersionNum(){
		return m_nCurVersion;
	}
	public static String GetCurVersionString(){
		return m_sCurVersion;
	}
	//注意获取到的目录，末尾有"/"
	public static String getAppPrivateFileDir(){
		// Built by string concatenation, so before setPackageName it yields
		// "/data/data/null/files/".
		return "/data/data/" + m_PackageName + "/files/" ;
	}
	
	public static String getAppPrivateDir(){
		return "/data/data/" + m_PackageName;
	}

	/*
	 * 拷贝资源，采用默认目录路径
	 * setpath : m_AssetsDir + "/assets/"
	 */
	public static void unzipAndCopyAssetsTo(){
		// Only ensures the directory exists. It must run first because the meta copies open output
		// files inside it and would otherwise fail with FileNotFoundException.
		CopyAssetsWithoutVersion("",m_AssetsDir + "/assets/");
		CopyAssetsVersion("version.meta", m_AssetsDir + "/assets/version.meta");
		CopyAssetsVersion("notify.meta",m_AssetsDir + "/assets/notify.meta");
		copyApkSoToFiles();
	}
 
	/**
	 * A missing path is ignored; an existing file or directory tree is removed by
	 * DeleteRecuresive.
	 */
	public static void RemoveDir(String path){
		File file = new File(path);
		if (file.exists()){
			DeleteRecuresive(file);
		}
	}
	
	/**
	 * Deletes children before their directory because File.delete fails on a non-empty directory;
	 * an empty directory is deleted at once. Failed deletes are not reported.
	 */
	private static void DeleteRecuresive(File file){
	      if (file.isFile())
	        file.delete();
	      else {
	    	  if (file.isDirectory()) {
	    		  File[] children = file.listFiles();
	    		  if(children.length == 0){
	    			  file.delete();
	    			  return ;
	    		  }
	    		  for (int i = 0;i < children.length ; i++) {
	    			  File child = children[i];
	    			  if (child.isDirectory())
	    				  DeleteRecuresive(child);
	    			  else
	    				  child.delete();
	    		  }
	    		  file.delete();
	    	  }
	      }
	   }
	
	/**
	 * Reads the size attribute of the first data element in the APK's version.meta into
	 * m_FilesCount; for example, size="240" gives 240. Does nothing without an activity. IO, parse
	 * and configuration errors are printed and set m_nCurVersion to -1 instead.
	 */
	private static void CountAssetsWithoutVersion(String path){
		if(m_CurrentActivity == null ){
			return ;
		}
		InputStream input = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder builder;
			builder = factory.newDocumentBuilder();
			input = m_CurrentActivity.getResources().getAssets().open("version.meta");
			 Document manifestDoc = builder.parse(input);
			 String sVersion = manifestDoc.getElementsByTagName("data").item(0).getAttributes().getNamedItem("size").getNodeValue();
			 m_FilesCount = Integer.parseInt(sVersion);
			 
			 try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
					m_nCurVersion = -1;
				}	
		} catch (IOException e1) {
			e1.printStackTrace();
			try {
				if( null != input)
					input.close();
					// Runs whether or not input was opened, because the if guards only the close.
					m_nCurVersion = -1;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}catch (SAXException e1) {
			e1.printStackTrace();
			try {
				input.close();
				m_nCurVersion = -1;
			} catch (IOException e) {
				e.printStackTrace();
			}	
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
			m_nCurVersion = -1;
		}
	
	}
	
	/**
	 * Only creates dirPath with any missing parents; no files are copied.
	 */
	private static void CopyAssetsWithoutVersion(String path,String dirPath){
		File f = new File(dirPath);
		
		if (!f.exists()) {
			f.mkdirs();
		}

	}
	
	/**
	 * Recursively copies every file and subdirectory of oldPath into newPath, creating directories
	 * and overwriting same-named files. Any exception stops the copy, is only printed, and leaves
	 * what was already written. This includes the one raised when oldPath is not a directory and
	 * list returns null.
	 */
	public static void CopyPatchToAssets(String oldPath, String newPath) {   
	   try {
		   
		   File f2 = new File(newPath);
			if (!f2.exists()) {
				f2.mkdirs();
			}
		   
		   File a=new File(oldPath);
		   String[] file=a.list(); 
		   File temp=null;    
		   for (int i = 0; i < file.length; i++) { 
			   // Avoids a doubled separator: "a/" + "b" versus "a" + "/" + "b".
			   if(oldPath.endsWith(File.separator)){               
				   temp=new File(oldPath+file[i]);          
			   }else{   
				   temp=new File(oldPath+File.separator+file[i]);   
		       }     
		       		       
		       if(temp.isFile()){   
		    	   FileInputStream input = new FileInputStream(temp);                
		    	   FileOutputStream output = new FileOutputStream(newPath + "/" + (temp.getName()).toString());                 
		    	   byte[] b = new byte[1024 * 5];                   
		    	   int len;                    
		    	   while ( (len = input.read(b)) != -1) {                       
		    		   	output.write(b, 0, len);    
		    	   }                   
		    	   output.flush();                    
		    	   output.close();                    
		    	   input.close();     
		    	   
		       }      
		       if(temp.isDirectory()){
		    	   CopyPatchToAssets(oldPath+"/"+file[i],newPath+"/"+file[i]);    
		       }       
		   }                 
	   } catch (Exception e) { 
		   e.printStackTrace();    
	   }   
	}

	/*
	 * 从patch/lib/拷贝so文件到files目录
	 */
	public static void copyPatchSoFiles() throws IOException {
		
		// Source is the patched library under <assetsDir>/patch/lib. If it is missing, the error
		// is printed and the existing copy in files survives, since copyLib opens the source
		// before deleting the target.
		try {
			copyLib(m_AssetsDir + "/patch/lib/libhellocpp.so","libhellocpp.so");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
	}

	
	
	/*
	 * 将安装包的内置so文件拷贝到files
	 */

	public static void copyApkSoToFiles() {
		
		try{
			// Copies the library installed with the APK, from /data/data/<package>/lib, into the
			// files dir, replacing any patched copy.
			copyLib(getAppPrivateDir() + File.separator + "lib/libhellocpp.so","libhellocpp.so");
			
		}catch(FileNotFoundException e){
			e.printStackTrace();

		}catch(IOException e){
			e.printStackTrace();

		}
		
	}
		
	/*
	 * 将so文件拷贝到files 目录
	 */
	@SuppressLint("WorldWriteableFiles")
	public static void copyLib(String sourcePath , String fileName) throws IOException{
		// Opened first so a missing source throws before the existing copy is deleted.
		FileInputStream in = new FileInputStream(sourcePath);

		File file = new File(getAppPrivateFileDir() + fileName);
		if(file.exists()){
			file.delete();
		}
		
		// openFileOutput takes only the bare file name and writes under the app's own files
		// directory.
		FileOutputStream out = m_CurrentActivity.openFileOutput(file.getName(),Context.MODE_PRIVATE);
		byte[] buffer = new byte[1024];
		int count;
		while((count = in.read(buffer)) > 0){
			out.write(buffer, 0, count);
		}
		in.close();
		out.flush();
		out.close();
	}
	
	
	
	
	//将assets/xxx.meta文件拷贝到目标路径
	public static void CopyAssetsVersion(String fileName,String destPath){
		
		try {
			// Names without ".meta" are skipped and nothing is copied for them.
			if (fileName.contains(".meta")) {
				
				File file = new File(destPath);
				if(file.exists()){
					// Removal matters because the stream below opens in append mode; without it a
					// second run would append the new XML after the old.
					file.delete();
				}
				
				// A missing asset throws here, after the destination was already deleted; the
				// error is only printed.
				InputStream input = m_CurrentActivity.getAssets().open(fileName);
				Log.d("UpdateEngine", "copy file " + fileName);
				
				FileOutputStream output = new FileOutputStream(file,true);
				byte[] b = new byte[1024];
				int j = 0;
				while ((j = input.read(b)) > 0) {
					output.write(b, 0, j);
				}
				input.close();
				output.close();	
				
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}			
 
	}
	
	/**
	 * Fills Ofm_Lunch.helpInfoList with the id attribute of every Info element. It prefers the
	 * notify.meta copied under <assetsDir>/assets and falls back to the APK asset when that copy
	 * is absent. The list is not cleared, so two calls with ids a,b give a,b,a,b.
	 */
	public static void InitMiniTipInfo(){
		String versionFile = m_AssetsDir + "/assets/notify.meta";
    	File file = new File(versionFile);
    	if(!file.exists()){
    		try {
    			InputStream input = m_CurrentActivity.getAssets().open("notify.meta");
    			String sInfo;
    			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    			DocumentBuilder builder = factory.newDocumentBuilder();
    			Document manifestDoc = builder.parse(input);
    			
    			 NodeList manifestNodeList = manifestDoc.getElementsByTagName("Info");
    			 for(int i=0;i<manifestNodeList.getLength();i++){ 
    				  Node sInfoNode = manifestNodeList.item(i);
    				  // The cast holds because getElementsByTagName returns only element nodes.
    				  Element elem = (Element)sInfoNode;
    				  sInfo = elem.getAttribute("id");
    				  Ofm_Lunch.helpInfoList.add(sInfo);
    			 }
    			try {
    				input.close();
    				
    			} catch (IOException e) {
    				e.printStackTrace();
    			}	
    		} catch (FileNotFoundException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}catch (SAXException e) {
    			e.printStackTrace();
    		} catch (ParserConfigurationException e) {
    			e.printStackTrace();
    		}
    	}else{
    		FileInputStream input;
    		try {
    			String sInfo;
    			input = new FileInputStream(versionFile);
    			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    			DocumentBuilder builder = factory.newDocumentBuilder();
    			Document manifestDoc = builder.parse(input);
    			
    			 NodeList manifestNodeList = manifestDoc.getElementsByTagName("Info");
    			 for(int i=0;i<manifestNodeList.getLength();i++){ 
    				  Node sInfoNode = manifestNodeList.item(i);
    				  Element elem = (Element)sInfoNode;
    				  sInfo = elem.getAttribute("id");
    				  Ofm_Lunch.helpInfoList.add(sInfo);
    			 }
    			
    			 try {
    				input.close();
    				
    			} catch (IOException e) {
    				e.printStackTrace();
    			}	
    			
    			
    		}  catch (IOException e1) {
    			e1.printStackTrace();
    		}catch (SAXException e1) {
    			e1.printStackTrace();
    		}
    		catch (ParserConfigurationException e1) {
    			e1.printStackTrace();
    		}
    		
    	}	

	}
	
	
	/**
	 * Returns the integer version attribute of the first data element in the APK's bundled
	 * version.meta; for example, version="12" gives 12. Returns -1 when the asset is missing or
	 * unreadable, the XML does not parse, or closing the stream fails.
	 */
	public static int getAppResVersion(){
		
		int appResVersion = -1;
		
		InputStream input;
		try {
			input = m_CurrentActivity.getAssets().open("version.meta");
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder;
			builder = factory.newDocumentBuilder();
			Document manifestDoc = builder.parse(input);
			String sVersion = manifestDoc.getElementsByTagName("data").item(0).getAttributes().getNamedItem("version").getNodeValue();
			appResVersion = Integer.parseInt(sVersion);
			
			try {
				input.close();
				
			} catch (IOException e) {
				e.printStackTrace();
				appResVersion = -1;
			}
			
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			appResVersion = -1;
		} catch (IOException e2) {
			e2.printStackTrace();
		} catch (SAXException e3) {
			e3.printStackTrace();
		} catch (ParserConfigurationException e4) {
			e4.printStackTrace();
		}
		
		return appResVersion;
	}
	
	/**
	 * Reads version and versionstring from the first data element of
	 * <assetsDir>/assets/version.meta, the copy made by unzipAndCopyAssetsTo. For example,
	 * version="3" versionstring="1.0.3" sets 3 and "1.0.3".
	 */
	public static void getLocalResVersion(){
		
		// Reset first so a failed read leaves the defaults rather than values from an earlier
		// call.
		m_nCurVersion = -1;
		m_sCurVersion = "1.0.0";
		
		String versionFile = m_AssetsDir + "/assets/version.meta";
		FileInputStream input = null;
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder builder ;
			builder = factory.newDocumentBuilder();
			input = new FileInputStream(versionFile);
			
			//必须知道节点的名字，data
			NodeList manifestNodeList = builder.parse(input).getElementsByTagName("data");
			String sVersion = manifestNodeList.item(0).getAttributes().getNamedItem("version").getNodeValue();
			m_nCurVersion = Integer.parseInt(sVersion);
			m_sCurVersion = manifestNodeList.item(0).getAttributes().getNamedItem("versionstring").getNodeValue();
			
			
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
				// Only the number is reset here; m_sCurVersion keeps the string already parsed.
				m_nCurVersion = -1;
			}
			
			
		} catch (IOException e1) {
			e1.printStackTrace();
			try {
				if(null != input)
					input.close();
					// Runs even when the stream never opened, since the if covers only the close.
					m_nCurVersion = -1;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}catch (SAXException e1) {
			e1.printStackTrace();
			try {
				input.close();
				m_nCurVersion = -1;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
			m_nCurVersion = -1;
		}
		
	}
	
	/**
	 * Extracts every entry of the archive under unzipDirectory. Returns -1 if the archive file
	 * does not exist and 1 once all entries are written; IO errors propagate to the caller. Only
	 * the last path level of unzipDirectory is created if missing.
	 */
	public static int unzip(String zipFilePath,  
			                          String unzipDirectory) throws Exception {     
		File file = new File(zipFilePath);  
		if (!file.exists())  
			return -1;  
		ZipFile zipFile = new ZipFile(file);      
		File tmpFile = new File(unzipDirectory);   
		if (!tmpFile.exists())      
			tmpFile.mkdir(); 
		Enumeration<? extends ZipEntry> entries = zipFile.entries();    

		while (entries.hasMoreElements()) {     
			ZipEntry entry = entries.nextElement();     

			// Encodes the entry name as ISO-8859-1 bytes and decodes them again with the platform
			// default charset.
			String entryName = new String(entry.getName().getBytes("ISO8859_1"));       
			// 跳过解压到目标目录之外的条目
			File target = new File(tmpFile.getAbsolutePath() + "/" + entryName);
			// Appending the separator stops a sibling such as out2 from passing the prefix test
			// for out; an entry like ../x resolves outside and is skipped.
			if (!target.getCanonicalPath().startsWith(tmpFile.getCanonicalPath() + File.separator))
				continue;
			if (entry.isDirectory()) {        
				//文件夹                
				target.mkdirs();   
			} 
			else {        
				//文件          
				//条目前未必有上级目录条目
				target.getParentFile().mkdirs();
				InputStream in = zipFile.getInputStream(entry);    
				OutputStream out = new FileOutputStream(target);        
				byte[] buffer = new byte[8 * 1024];   
				int len;   
				while ((len = in.read(buffer, 0, buffer.length))!= -1)    {       
					out.write(buffer, 0, len);       
				}        
				in.close();       
				out.flush();        
				out.close();      
			}          
		}   
		// Closed only after the loop, because each entry's input stream is read from this archive.
		zipFile.close();
		return 1; 

	}
	
}
