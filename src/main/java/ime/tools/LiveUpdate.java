/*
 * Walks a directory tree and writes an XML manifest of it: main reads the output path and the
 * directory from system properties, generateUpdateFile builds a dom4j document rooted at update,
 * and checkDirectory recursively adds nested directory elements and file elements carrying a
 * lastModified timestamp. The class is its own FilenameFilter, and accept relies on curDir, which
 * generateUpdateFile sets before the walk starts.
 */
package ime.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * <p>Title:在线升级程序</p>
 * <p>Description: 升级文件生成工具</p>
 */
public class LiveUpdate implements FilenameFilter {

  /**
   * 时间格式化
   */
  private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  /**
   * 当前目录
   */
  private File curDir;

  public LiveUpdate() {

  }

  /**
   * 生成升级文件.
   * 系统属性<b>LiveUpdateFile</b>为生成的升级文件,
   * 系统属性<b>CheckPath</b>为需要检查的目录.
   */
  public static void main(String[] args) {
    try {
      String liveUpdateFile = System.getProperty("LiveUpdateFile"); //生成升级文件
      // An unset property gives null, so new File(null) throws a NullPointerException that the
      // catch below only prints.
      String checkPath = System.getProperty("CheckPath"); //待升级后的目录

      LiveUpdate liveUpdate = new LiveUpdate();
      liveUpdate.generateUpdateFile(liveUpdateFile, checkPath);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * 生成更新文件
   * @param updateFile String 目标文件
   * @param path String 项目web目录
   * @throws Exception
   */
  public void generateUpdateFile(String updateFile, String path) throws Exception {
    curDir = new File(path);
    if (curDir.exists()&&curDir.isDirectory()) {
      Document doc = DocumentHelper.createDocument();
      Element root = doc.addElement("update");
      Element dirEl = root.addElement("directory");
      checkDirectory(dirEl, curDir);

      OutputFormat format = OutputFormat.createPrettyPrint();
      try (OutputStreamWriter outputWriter = new OutputStreamWriter(
          new FileOutputStream(updateFile), "UTF-8")) {
        XMLWriter writer = new XMLWriter(outputWriter, format);
        writer.write(doc);
        writer.close();
      }
    }else{
      throw new Exception("检测目录不存在");
    }
  }

  /**
   * 递归检测指定目录
   * @param dirEl Element
   * @param dir File
   */
  private void checkDirectory(Element dirEl, File dir) {
    //检测指定目录下所有文件与目录
    File[] files = dir.listFiles(this);
    //如果无法列出目录内容，则退出
    if (files == null) {
      return;
    }
    // One Calendar is reused for every file, only to turn lastModified milliseconds into a Date
    // for dateFormat, which formats it in the default time zone.
    Calendar cal = Calendar.getInstance();
    for (int i = 0; i < files.length; i++) {
      File file = files[i];
      //如果是目录，则递归设置
      if (file.isDirectory()) {
        // Each subdirectory nests its own named element, e.g. a/b/c.txt becomes directory a
        // holding directory b holding file c.txt.
        Element subEl = dirEl.addElement("directory").addAttribute("name",
            file.getName());
        checkDirectory(subEl, file);

      }//为文件时，记录最后修改时间
      else if(file.isFile()){
        cal.setTimeInMillis(file.lastModified());
        dirEl.addElement("file").addAttribute("name",
            file.getName()).addAttribute("lastModified",
            dateFormat.format(cal.getTime()));
      }
    }
  }

  /**
   * 对于文件进行过滤
   * @param dir File
   * @param name String
   * @return boolean
   */
  public boolean accept(File dir, String name) {
    // File.listFiles passes the very object it was called on, so dir==curDir holds only at the top
    // level; docroot, WEB-INF and META-INF are dropped there but kept deeper down.
    if (dir==curDir&&(name.equals("docroot") ||
        name.equals("WEB-INF") || name.equals("META-INF"))) {
      return false;
    }
    // A substring test that applies to directories too, at any depth: index.jsp, web.xml and a
    // folder named x.xml.bak are all excluded.
    if(name.indexOf(".jsp")!=-1||name.indexOf(".xml")!=-1){
      return false;
    }
    return true;
  }

}
