/*
 * Handles the import, export and download of packaged applications, choosing the action from the
 * "act" request parameter and answering with JSON, or with a zip stream for download. Import saves
 * a multipart upload, unzips it into a per-request UUID folder and decrypts an RSA token into
 * key:value pairs. It then checks the app XML, sign.dat, the MD5 and the product uid before
 * importing the XML, merging outdb.xml and copying the js and xpt folders. Export collects app0,
 * app1… names for InitializeImporter, and download writes sign/sign.dat into a published zip and
 * streams it back. The static message map, the shared SAXReader and the private key set up in init
 * are shared by all requests.
 */
package ime.servlet;

import apf.crypto.Base64;
import apf.crypto.XXTEA;
import apf.framework.Framework;
import apf.util.RSAUtil;

import com.oreilly.servlet.multipart.FilePart;
import com.oreilly.servlet.multipart.MultipartParser;
import com.oreilly.servlet.multipart.Part;

import ime.core.ext.ExtensionManager;
import ime.core.ext.IExtension;
import ime.document.DocumentStorage;
import ime.security.LoginSession;
import ime.server.util.StringUtil;
import ime.tools.FileUtil;
import ime.tools.InitializeImporter;
import ime.tools.ZipUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.security.Key;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

public class ApplicationServlet extends HttpServlet implements Servlet {

  private Logger logger = Logger.getLogger(getClass());

  /**
   * Static, so messages added by init or setResource reach every instance; importApp also uses its
   * values to decide which error texts reach the client.
   */
  private static Map<String, String> resources = new HashMap<String, String>();

  /**
   * One reader serves importApp and copyOutdb; copyOutdb is only called from the synchronized
   * importApp, so every parse runs under the same lock.
   */
  private SAXReader xreader = new SAXReader();

  /**
   * Stays null if loading fails in init, and importApp then rejects every request with IX000010.
   */
  private Key privateKey = null;

  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    resources.put("IX00000", "您尚未登录或超时,请重新登陆之后再操作");
    resources.put("IX00001", "请选择上传的应用文件。 错误代码IX00001");
    resources.put("IX00002", "请检查网络连接，91qiuck访问出错。 错误代码IX00002");
    resources.put("IX00003", "导入的应用文件不存在或被恶意篡改，请检查。错误代码IX00003");
    resources.put("IX00004", "导入的签名文件sign.dat不存在或被恶意篡改，请检查。错误代码IX00004");
    resources.put("IX00005", "应用配置文件已经被篡改，无法导入。错误代码：IX00005");
    resources.put("IX00006", "导入失败，应用不属于该产品对应的会员，您无权导入。错误代码：IX00006");
    resources.put("IX000010", "服务器上令牌文件不存在，错误代码IX000010");
    // 禁止解析上传XML中的外部实体
    try {
      // The features are set before any parse; if one is refused, the error is only logged and
      // init goes on with the reader's defaults.
      xreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      xreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      xreader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    }
    catch (SAXException e) {
      logger.error(e.getMessage(), e);
    }
    String token_key = null;
    try {
      // The resource URL path is URL-decoded so that %xx sequences (for example spaces) become a
      // usable file path; a missing resource throws here and is caught below, leaving privateKey
      // null.
      token_key = URLDecoder.decode(
          getClass().getClassLoader().getResource("/token.key").getPath(),
          "UTF-8");
      privateKey = RSAUtil.loadPrivateKey(token_key);
    }
    catch (Exception e) {
      logger.error(e.getMessage(), e);
    }
  }

  /**
   * Adds or overrides a message for all instances; values put here also count as pass-through
   * messages in importApp's catch.
   */
  public static void setResource(String key, String value) {
    resources.put(key, value);
  }

  @SuppressWarnings("unused")
  protected void service(HttpServletRequest request,
      HttpServletResponse response) throws ServletException, IOException {
    
    // Download later resets the response and replaces this type with application/zip.
    response.setContentType("text/html;charset=utf-8");

    JSONObject value = null;
    String act = request.getParameter("act");

    try {

      // A missing or unknown act leaves value null, so the response body is empty.
      if ("import".equals(act)) {
        value = importApp(request, response);
      }
      else if ("export".equals(act)) {
        value = exportApp(request, response);
      }
      else if ("download".equals(act)) {
        download(request, response);
      }

      // Download writes its own body and leaves value null, so nothing more is printed after the
      // stream.
      if (value != null) {
        response.getWriter().print(value.toString());
      }

    }
    catch (Exception e) {
      // Any failure becomes {"success":false,"error":message}, using the message prepared by the
      // action method.
      logger.error(e.getMessage(), e);
      value = new JSONObject();
      try {
        value.put("success", false);
        value.put("error", e.getMessage());
      }
      catch (JSONException e1) {
        logger.error(e.getMessage(), e);
      }
      response.getWriter().print(value.toString());
    }
  }

  /**
   * 导入应用（逐个进行：解析用的 xreader 不能多线程共用）
   * 
   * @param request
   * @param response
   */
  public synchronized JSONObject importApp(HttpServletRequest request,
      HttpServletResponse response) throws Exception {

    // LoginSession is given this session before the login check, and getProductUid reads login
    // info from it later on.
    LoginSession.setHttpSession(request.getSession());
    // Stays null until an extraction folder is named, so the catch only deletes a folder when one
    // was planned.
    String unzipPath = null;

    try {
      if (!LoginSession.isLogined())
        throw new Exception(resources.get("IX00000"));

      if (privateKey == null)
        throw new Exception(resources.get("IX000010"));

      Map<String, Object> map = getImport(request, response);

      String importFile = (String)map.get("importFile");
      if (StringUtil.isNull(importFile))
        throw new Exception(resources.get("IX00001"));

      String token = request.getParameter("token");
      if (StringUtil.isNull(token))
        throw new Exception(resources.get("IX00002"));

      StringBuilder sb = new StringBuilder();
      String uuid = UUID.randomUUID().toString();
      // Each import gets its own folder, e.g. <abs>/import/<uuid>, so leftover or earlier
      // extractions never collide.
      sb.append(Framework.instance().getAbsolutePath("import/")).append(uuid);
      unzipPath = sb.toString();

      // 解压到IMPORT文件夹
      ZipUtil.unzip(importFile, unzipPath);

      // 解密token
      Map<String, String> tokenMap = stringToMap(new String(RSAUtil.decrypt(
          privateKey, Base64.decode(token)), "UTF-8"));
      // 检测是否存在签名信息
      File appXmlFile = new File(unzipPath + "/" + "app_"
          + tokenMap.get("publish_uid") + ".xml");
      // The file name comes from the decrypted token, e.g. publish_uid=abc gives app_abc.xml; a
      // token without publish_uid looks for app_null.xml and fails here with IX00003.
      if (!appXmlFile.exists() || !appXmlFile.isFile())
        throw new Exception(resources.get("IX00003"));

      File signDatFile = new File(unzipPath + "/sign/sign.dat");
      if (!signDatFile.exists() || !signDatFile.isFile())
        throw new Exception(resources.get("IX00004"));

      String signS = FileUtil.getFileContent(signDatFile);
      // An empty sign.dat is reported the same way as a missing one; its text is only checked for
      // length.
      if (signS.length() == 0)
        throw new Exception(resources.get("IX00004"));

      // 校验应用配置文件是否合法
      String app_md5 = FileUtil.getFileMD5(appXmlFile).toUpperCase();
      // The uppercased local MD5 is compared ignoring case, so the token's hex case does not
      // matter.
      if (!app_md5.equalsIgnoreCase(tokenMap.get("app_md5")))
        throw new Exception(resources.get("IX00005"));

      //判断是否是这个会员的
      if (!tokenMap.get("product_uid").equals(this.getProductUid())) {
        // If the token has no product_uid, the get in the condition returns null and the call
        // throws, which the catch turns into the generic failure text; a null uid from
        // getProductUid never matches, so it ends here.
        throw new Exception(resources.get("IX00006"));
      }
      
      Document doc;
      // The reader is closed by try-with-resources, and UTF-8 is given explicitly rather than left
      // to the parser.
      try (InputStreamReader in = new InputStreamReader(new FileInputStream(appXmlFile), "UTF-8")) {
        doc = xreader.read(in);
      }
      InitializeImporter importer = new InitializeImporter(false, false);
      // The XML import runs before outdb.xml and the resources are copied, so a later failure
      // leaves the import done while the folder is still deleted.
      importer.importFile(doc, false);

      // outdb.xml
      File outdbF = new File(unzipPath + "/outdb.xml");
      // Returns quietly when the archive has no outdb.xml.
      copyOutdb(outdbF);

      // js files
      sb.setLength(0);
      sb.append(unzipPath).append("/js");
      File jsDir = new File(sb.toString());
      if (jsDir.exists()) {
        // The js folder is optional and goes under rootdm/applications/js.
        FileUtil.copyDirectiory(sb.toString(), DocumentStorage.getAbsolutePath("", "rootdm/applications") + "/js");
      }

      // xpt files
      sb.setLength(0);
      sb.append(unzipPath).append("/xpt/application");
      File xptDir = new File(sb.toString());
      if (xptDir.exists()) {
        // xpt/application from the archive lands in xpt/part under the application path.
        FileUtil.copyDirectiory(sb.toString(), Framework.instance().getApplicationPath() + "xpt/part");
      }

      FileUtil.deleteFile(new File(unzipPath));

      JSONObject obj = new JSONObject();
      obj.put("success", true);
      obj.put("info", "应用导入成功");
      return obj;

    }
    catch (Exception e) {
      if (unzipPath != null)
        FileUtil.deleteFile(new File(unzipPath));
      logger.error(e.getMessage(), e);
      // 登录、篡改、会员等原因给出相应提示，其他错误统一提示导入失败
      throw new Exception(resources.containsValue(e.getMessage()) ? e.getMessage() : "应用导入失败");
    }
  }

  /**
   * 获取导入文件
   * @param request
   * @param response
   * @return
   * @throws Exception
   */
  @SuppressWarnings("all")
  private Map<String, Object> getImport(HttpServletRequest request,HttpServletResponse response) throws Exception {
      
    Map<String,Object> map = new HashMap<String,Object>();

    // The limit passed to the parser is 10 * 1024 * 1024 = 10485760 bytes, and part headers are
    // read as utf-8.
    MultipartParser mp = new MultipartParser(request,10 * 1024 * 1024,false,false,"utf-8");
      
    FilePart filePart = null;
    Part part = null;
    // The import folder is created on first use; importApp's UUID extraction folders also live
    // under it.
    String path = Framework.instance().getAbsolutePath("import/");
    File file = new File(path);
    if (!file.exists())
      file.mkdirs();
    
    
    // A single buffer is reused for every file part.
    byte[] buffer = new byte[1024];
    String importFile =null;

    // Every file part is saved under import/ with its sent file name and non-file parts are
    // skipped; with several files, importFile ends as the last path, and with none it stays null
    // and importApp reports IX00001.
    while ((part = mp.readNextPart()) != null) {
          
      if (part.isFile()) {
        // 保存文件到硬盘
        filePart = (FilePart) part;

        FileOutputStream output = null;
        InputStream in = null;
        String filepath = null;

        try {
          in = filePart.getInputStream();
          filepath = path + filePart.getFileName();
          output = new FileOutputStream(filepath);
          int len = -1;

          while ((len = in.read(buffer)) != -1) {
            output.write(buffer,0,len);
          }
          output.flush();

          // The finally block closes the streams again for the failure path; closing an already
          // closed stream has no effect.
          output.close();
          in.close();
        }
        catch (Exception e) {
          logger.error(e.getMessage(), e);
          throw e;
        }finally{
          try {
            if(output!=null){
              output.close();
            }
            if (in != null) {
              in.close();
            }
          } catch (Exception e) {
            logger.error(e.getMessage(), e);
          }
        }
        importFile = filepath;
      }
    }
    map.put("importFile", importFile);
    return map;
  }

  /**
   * 导出应用
   * @param request
   * @param response
   * @throws Exception
   */
  public JSONObject exportApp(HttpServletRequest request,
      HttpServletResponse response) throws Exception {

    JSONObject value = null;

    try {
      LoginSession.setHttpSession(request.getSession());
      if (!LoginSession.isLogined())
        throw new Exception(resources.get("IX00000"));

      List<String> appList = new ArrayList<String>();
      StringBuilder sb = new StringBuilder();
      int index = 0;
      // Reads app0, app1, … until the first missing or empty one, e.g. app0=a, app1=b with no app2
      // gives [a, b]; if app1 is empty, app2 is never read.
      while (true) {
        sb.setLength(0);
        sb.append("app").append(index);

        String appName = request.getParameter(sb.toString());
        if (appName == null || appName.length() <= 0)
          break;
        else
          appList.add(appName);

        index++;
      }

      String publish_uid = request.getParameter("publish_uid");
      String biz = request.getParameter("biz");

      InitializeImporter importer = new InitializeImporter();
      String app_md5 = importer.exportFile(appList, biz, publish_uid);

      // 返回uid
      List<String> appsUID = importer.getAppsUID();

      sb.setLength(0);
      for (String string : appsUID) {
        sb.append(string).append(",");
      }
      // Drops the trailing comma, e.g. "u1,u2," becomes "u1,u2"; an empty uid list gives "".
      if(sb.lastIndexOf(",")!=-1)
        sb.deleteCharAt(sb.lastIndexOf(","));
      
      value = new JSONObject();
      value.put("success", true);
      value.put("md5", app_md5);
      value.put("uids", sb.toString());

      return value;
    }
    catch (Exception e) {
      logger.error(e.getMessage(), e);
      // Rethrown so that service builds the error JSON.
      throw e;
    }
  }

  /**
   * 下载应用
   * @param request
   * @param response
   * @throws Exception
   */
  public void download(HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    LoginSession.setHttpSession(request.getSession());
    if (!LoginSession.isLogined())
      throw new Exception(resources.get("IX00000"));
    // Both checks run before the reset, so their errors still go out as JSON.
    if (request.getParameter("app_sign") == null)
      throw new Exception("缺少签名参数app_sign");

    // Clears the text/html type that service set, before the zip headers are written.
    response.reset();
    response.setContentType("application/zip");
    response.setHeader("Content-Disposition", "attachment; filename="
        + "bizapp.zip");

    try {
      String publish_uid = request.getParameter("publish_uid");
      StringBuilder sb = new StringBuilder();

      // 获取export文件中的发布生成的所有zip 已发布uid.zip命名
      sb.append(Framework.instance().getApplicationPath());
      sb.append("/export/");

      String export = sb.toString();
      File file = new File(export);

      // Returning here, or at the zip check below, leaves the zip headers set and sends no body.
      if (!file.exists())
        return;

      File[] list = file.listFiles();
      File zipF = null;

      for (File _file : list) {
        String fileName = _file.getName();
        // Text after the last dot; a name without a dot yields the whole name, since lastIndexOf
        // gives -1 and -1 + 1 = 0.
        String type = fileName.substring(fileName.lastIndexOf(".") + 1);

        // Matching is by substring: the first listed zip whose name contains publish_uid is taken,
        // and listFiles gives no fixed order.
        if (_file.getName().indexOf(publish_uid) != -1 && "zip".equals(type)) {
          zipF = _file;
          break;
        }
      }

      if (zipF == null)
        return;

      // The zip is unpacked into export/<uuid> so sign.dat can be added before repacking.
      String uuid = UUID.randomUUID().toString();

      sb.setLength(0);
      sb.append(Framework.instance().getApplicationPath());
      sb.append("/export/").append(uuid);

      String _app = sb.toString();

      // 解压，添加签名文件，返回客户端
      ZipUtil.unzip(zipF.getAbsolutePath(), sb.toString());

      // The builder now holds export/<uuid>/sign, and the next append makes it …/sign/sign.dat,
      // the path importApp checks.
      File signF = new File(sb.append("/sign").toString());
      if (!signF.exists())
        signF.mkdir();

      String app_sign = request.getParameter("app_sign");
      // Semicolons become line breaks, e.g. "a;b" is written as "a\r\nb".
      app_sign = app_sign.replace(";", "\r\n");

      FileUtil.saveFile(new File(sb.append("/sign.dat").toString()), app_sign);
      // Repacks over the original zip, so the archive in export now holds sign.dat.
      ZipUtil.zip(_app, zipF.getAbsolutePath());

      // The unpacked folder is removed before streaming, since only the rewritten zip is sent.
      FileUtil.deleteFile(new File(_app));

      BufferedOutputStream bos = null;
      FileInputStream fis = null;

      try {

        bos = new BufferedOutputStream(response.getOutputStream());
        fis = new FileInputStream(zipF.getAbsolutePath());
        byte[] buf = new byte[1024];
        int len = 0;

        // Copies in 1024-byte chunks; read returns -1 at the end, which stops the > 0 loop.
        while ((len = fis.read(buf)) > 0) {
          bos.write(buf, 0, len);
        }
        bos.close();

      }
      catch (Exception e) {
        throw e;
      }
      finally {
        // Closes both streams whether or not the copy failed.
        if (fis != null)
          fis.close();
        if (bos != null)
          bos.close();
      }

    }
    catch (Exception e) {
      throw e;
    }

   
  }

  /**
   * 将字符批量转换为MAP
   * @param value
   * @return
   */
  private Map<String, String> stringToMap(String value) {

    Map<String, String> map = new HashMap<String, String>();
    // Turns "a:1;b:2" into {a=1, b=2}; entries without exactly one colon, such as "c:1:2" or "d",
    // are dropped, and a repeated key keeps its last value.
    String[] splits = value.split(";");

    for (String string : splits) {
      String[] _splits = string.split(":");
      if (_splits.length == 2)
        map.put(_splits[0], _splits[1]);
    }

    return map;
  }

  /**
   * Its UTF-8 bytes are the XXTEA key in getProductData.
   */
  private static String dataKey = "DATA_KEY_PLACEHOLDER";

  /**
   * 获取产品uid
   * @return
   * @throws Exception
   */
  @SuppressWarnings("unchecked")
  private String getProductUid() throws Exception {

    Map<String, Object> loginInfo = LoginSession.getLoginInfo();

    // Returns null when there is no login info or no product data entry.
    if (loginInfo != null && loginInfo.containsKey("system.product.data")) {
      Map<String, String> map = getProductData((String) loginInfo.get("system.product.data"));
      return map.get("uid");
    }

    return null;
  }

  /**
   * 获取产品信息
   * 
   * @param data
   * @return
   * @throws Exception
   */
  private Map<String, String> getProductData(String data) throws Exception {
    Map<String, String> product = new HashMap<String, String>();
    // The Base64 text is decoded, decrypted with dataKey, then split on ';' and '=', e.g.
    // "uid=42;name=x" gives uid 42; here pairs use '=' where stringToMap uses ':'.
    byte[] bytes = XXTEA.decrypt(Base64.decode(data), dataKey.getBytes("UTF-8"));
    String param = new String(bytes, "UTF-8");
    String[] segs = param.split(";");

    for (int i = 0; i < segs.length; i++) {
      String[] parts = segs[i].split("=");
      if (parts.length == 2) {
        product.put(parts[0], parts[1]);
      }
    }

    return product;

  }
  
  /**
   * 复制outdb.xml
   * @param outdbF
   * @throws Exception 
   */
  @SuppressWarnings("unchecked")
  private void copyOutdb(File outdbF) throws Exception{
    
    // Without an outdb.xml the method returns before the extension is told anything.
    if(outdbF==null||!outdbF.exists()||!outdbF.isFile())return;
    StringBuilder sb = new StringBuilder();
    /** 载入数据库索引注册信息 **/
    sb.setLength(0);
    sb.append(Framework.instance().getAbsolutePath("/WEB-INF/classes/"))
        .append("outdb.xml");
    File outdbfile = new File(sb.toString());
    
    // On the first install the uploaded file is simply copied into place.
    if(!outdbfile.exists()){
      FileUtil.copyFile(outdbF, outdbfile);
    }else{
      
      Document oldDoc = xreader.read(outdbfile);
      Document newDoc = xreader.read(outdbF);
      
      Element oldXml = oldDoc.getRootElement();
      Element newXml = newDoc.getRootElement();
      
      // Applications are matched by name: new ones are cloned in, and for existing ones new
      // entities are added, matching entities get the new uid, and the old attributes are replaced
      // with the new ones.
      List<Element> apps = newXml.elements("Application");
      
      for (Iterator<Element> it = apps.iterator();it.hasNext();) {
        
        Element newEl = it.next();
        Element appXml = (Element)oldXml.selectSingleNode("Application[@name=\""+newEl.attributeValue("name")+"\"]");
        if(appXml==null){
          // A clone is added because the element still belongs to newDoc, and dom4j does not let a
          // node have two parents.
          oldXml.add((Element)newEl.clone());
        }else{
          List<Element> entitys = newEl.elements("Entity");
          
          for (Iterator<Element> eit = entitys.iterator();eit.hasNext();) {
            
            Element newEEl = eit.next();
            Element entityXml = (Element)appXml.selectSingleNode("Entity[@name=\""+newEEl.attributeValue("name")+"\"]");
            
            if(entityXml==null){
              appXml.add((Element)newEEl.clone());
            }else{
              entityXml.attribute("uid").setValue(newEEl.attributeValue("uid"));
            }
          }
          // All existing attributes are removed first, so one left out of the new version does not
          // survive the merge.
          Iterator<Attribute> ait = appXml.attributeIterator();
          while(ait.hasNext()){
              ait.next();
              ait.remove();
          }
          ait = newEl.attributeIterator();
          while (ait.hasNext()) {
            Attribute attr = ait.next();
            appXml.add((Attribute)attr.clone());
          }
        } 
      }
      
      XMLWriter _output = null;
      
      try {
        OutputFormat outdbformat = OutputFormat.createPrettyPrint();
        outdbformat.setEncoding("utf-8");
        // The merged document overwrites classes/outdb.xml, pretty-printed in UTF-8.
        _output = new XMLWriter(new FileOutputStream(outdbfile), outdbformat);
        _output.write(oldDoc);
        _output.flush();
        _output.close();
        
      } catch (Exception e) {
        throw e;
      }finally{
        
        if(_output!=null){
          _output.close();
        }
      }
    }
    
    // Runs after either the copy or the merge, and only if that extension is registered.
    IExtension ext = ExtensionManager.getInstance().getExtension("kinorsoft.outdb");
    if(ext!=null)
      ext.handleLoad();
  }
}
