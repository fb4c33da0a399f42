/*
 * Moves application definitions between the database and an XML package. importFile reads a
 * document rooted at "import" and, inside one transaction, loads dictionaries, software services,
 * menus, operations, applications and workflow definitions in that order. Tree nodes become Group
 * and Resource rows whose privateValue holds an XML fragment, and large definitions go to side
 * files at WorkshopService paths. exportFile does the reverse for the named applications: it
 * rebuilds one XML document from those rows and files, adds script, report-part and mobile
 * folders, zips them and returns the XML file's MD5. The em field is set by importFile and
 * exportFile and read by the private helpers, and importService must run before menus and
 * operations because it fills mapItem, which they look up.
 */
package ime.tools;

import apf.framework.Framework;
import apf.util.BusinessException;
import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.bizservice.ApplyServiceBill;
import ime.bizservice.entity.BusinessServiceItem;
import ime.bizservice.entity.SoftwareService;
import ime.bizservice.entity.SoftwareServiceDetail;
import ime.bizservice.services.ServiceManager;
import ime.core.Environment;
import ime.core.Reserved;
import ime.core.entity.Dictionary;
import ime.core.entity.Domain;
import ime.core.entity.Group;
import ime.core.entity.Resource;
import ime.core.services.DictionaryService;
import ime.core.services.GroupService;
import ime.core.services.ResourceService;
import ime.core.services.WorkshopService;
import ime.document.DocumentStorage;
import ime.security.LoginSession;
import ime.security.Service;
import ime.workflow.definition.entity.Node;
import ime.workflow.definition.entity.ProcessDefinition;
import ime.workflow.definition.entity.StartTask;
import ime.workflow.definition.entity.SubProcessTask;
import ime.workflow.services.WorkflowDefinitionService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * 部署(Initialize)导入导出器。
 *
 */
public class InitializeImporter {
	private static Logger logger = Logger.getLogger(InitializeImporter.class.getName());

    /**
     * Service items keyed "serviceName.itemName", for example "CRM.Basic". importService fills
     * this map, and addMenuToService, addOperationToService and addMenuGroupToService look up the
     * names listed in a "services" attribute here. No shown method clears it, so entries stay for
     * the life of the instance.
     */
    private Map<String, BusinessServiceItem> mapItem = new HashMap<String, BusinessServiceItem>();
    /**
     * One parser per instance, reused for every privateValue fragment and side file that is read.
     * It is built by createReader, so external entities and DTDs are not loaded during any of
     * these reads.
     */
    private SAXReader xreader = createReader();
    /**
     * Set at the start of importFile and exportFile from the current session context. The private
     * query helpers, such as putMenuMap, putResourceMap and exportMenuGroup, read it instead of
     * taking a parameter, so they depend on one of those calls having run first.
     */
    private EntityManager em;
    /**
     * Shared by every group creation and change in this class. Both constructors set its create
     * policy to POLICY_SEARCH_NAME before any import can use it.
     */
    private GroupService groupService = new GroupService();
    private ResourceService resourceService = new ResourceService();
    private WorkshopService workshopService = new WorkshopService();

    /**
     * Ids of application groups imported by the current importFile call. importFile clears the
     * list at its start and, after a successful commit, passes it to publishApplications when
     * autoPublish is true.
     */
    private List<Long> publishApps = new ArrayList<Long>();
    /**
     * When true, an unreadable fragment or side file aborts the export with an exception that
     * carries the offending privateValue. When false, the error is logged and that node is
     * skipped. The default constructor leaves it true.
     */
    private boolean exportError = true;
    /**
     * When true, menu and permission rows that still exist in the database but are absent from an
     * imported application are deleted after that application's menus and permissions are
     * imported. Each deletion is flushed on its own, and a failed deletion is logged without
     * stopping the rest.
     */
    private boolean removeOldObject = true;

    /**
     * Ids of workflow definitions created by importAppWorkflow. importApplications regenerates the
     * parse file for each id after it has linked subprocess references.
     */
    private List<Long> workflowDefList = new ArrayList<Long>();

    /**
     * The uid attribute of each application written by exportApplication, in export order.
     * exportFile clears it first, so getAppsUID reports only the latest export.
     */
    private List<String> appsUID = new ArrayList<String>();

    /**
     * Keeps the default exportError and removeOldObject values, both true.
     */
    public InitializeImporter() {
        groupService.setCreatePolicy(GroupService.POLICY_SEARCH_NAME);
    }

    /**
     * Lets callers relax export failures or keep obsolete menu and permission rows. The group
     * create policy is set the same way as in the default constructor.
     */
    public InitializeImporter(boolean exportError, boolean removeOldObject) {
        this.exportError = exportError;
        this.removeOldObject = removeOldObject;
        groupService.setCreatePolicy(GroupService.POLICY_SEARCH_NAME);
    }

    // 不解析外部实体及外部DTD
    private static SAXReader createReader() {
        // The three features are set in order. If the parser rejects one, the exception is logged
        // and the reader is still returned with whatever features were set before that point, so
        // construction never fails here.
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
        }
        return reader;
    }

    /**
     * 获取已导出应用程序的UUID列表。
     * @return 应用程序UUID列表
     */
    public List<String> getAppsUID() {
        // Returns the live list rather than a copy, so a later exportFile call clears and refills
        // what the caller holds.
        return appsUID;

    }

    /**
     * A null document returns at once without opening a session. Any failure undoes Environment's
     * saved actions, rolls back when this context owns the transaction, logs, rethrows, and closes
     * the session in the finally block. Publishing runs only after that block has completed
     * without an exception.
     */
    public void importFile(final Document doc, boolean autoPublish)
            throws Exception {
        if (doc == null) return;

        SessionContext ctx = null;
        try {
            ctx = EntityManagerUtil.currentContext();
            em = ctx.getEntityManager();
            EntityTransaction tx = em.getTransaction();
            // Cleared first so that only the applications in this document are published.
            publishApps.clear();

            try {
                // The transaction is begun, committed and rolled back only when this context
                // created the session. When an outer caller owns the session, that caller also
                // owns the transaction boundaries.
                if (ctx.isCreater()) tx.begin();
                // The root name is checked before anything is imported, so a wrongly named
                // document changes nothing.
                if (!doc.getRootElement().getName().equals("import"))
                    throw new Exception("导入文件格式错误。");

                Element dictionarys = (Element) doc.selectSingleNode("import/dictionary");
                if (dictionarys != null) {
                	// Dictionary types are placed under the fixed Environment group with id 7.
                	// They are imported first so that later sections see the values.
                	Group dictGroup = Environment.instance().getGroup(7L);
                    importDictionary(dictGroup, dictionarys, em);
                }

                Element services = (Element) doc.selectSingleNode("import/services");
                // Must precede menus and operations, because their "services" attributes are
                // resolved through the mapItem entries created here.
                if (services != null) importService(services, em);

                Element menus = (Element) doc.selectSingleNode("import/menus");
                if (menus != null) {
                    Group menuGroup = Environment.instance().getGroup(3L);
                    importMenu(menuGroup, menus, em);
                }

                Element operations = (Element) doc.selectSingleNode("import/operations");
                if (operations != null) {
                    Group operationGroup = Environment.instance().getGroup(4L);
                    importOperation(operationGroup, operations, em);
                }

                Element applications = (Element) doc.selectSingleNode("import/applications");
                // The workspace group is looked up even when the document has no applications
                // element. It is the parent under which each application is found or created by
                // name.
                Group workspaceGroup = Environment.instance().getGroup(16L);
                if (applications != null) importApplications(workspaceGroup, applications);

                Element wfDefinitions = (Element) doc.selectSingleNode("import/workflow-definitions");
                if (wfDefinitions != null) importWorkflowDefinitions(wfDefinitions, em);

                try {
                    // A flush failure is printed and swallowed here. Pending changes are still
                    // flushed or rejected again by the commit below.
                    em.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                DictionaryService dictService = new DictionaryService();
                // Rebuilds the dictionary XML file from the rows just written, inside the
                // still-open transaction, before the commit.
                dictService.generateXml();

                if (ctx.isCreater()) tx.commit();
                // Runs only after a successful commit, so the reloaded environment sees the
                // imported data.
                Environment.reinitialize();
            } catch (Exception e) {
                // Environment's saved actions are undone before the rollback attempt. A rollback
                // failure is printed and does not hide the original exception, which is rethrown.
                Environment.instance().undoSavedAction();
                try {
                    if (ctx.isCreater()) tx.rollback();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                throw e;
            }
        } catch (Exception e) {
        	logger.error(e.getMessage(), e);
            throw e;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }

        // Runs after the session is closed and outside the import transaction, so a publishing
        // failure leaves the import committed.
        if (autoPublish)
            workshopService.publishApplications(publishApps);
    }

    /**
     * 导出指定的应用程序并打包为zip文件
     * @param appList 应用程序名称列表
     * @param bizPath 要导出的业务层文件路径，"all"表示全部
     * @param publish_uid 发布标识
     * @return 返回导出xml文件的MD5值
     * @throws Exception
     */
    public String exportFile(List<String> appList, String bizPath, String publish_uid) throws Exception {

        // Example: with publish_uid "p1", the XML is written to <appPath>/export/p1/app_p1.xml and
        // the archive to <appPath>/export/app_p1.zip. The p1 directory is then deleted, leaving
        // only the zip. The return value is the MD5 of the XML alone, not of the zip.
        SessionContext ctx = null;
        try {
            ctx = EntityManagerUtil.currentContext();
            em = ctx.getEntityManager();

            // Cleared so that the uids gathered by exportApplication belong only to this export.
            appsUID.clear();
            Document doc = DocumentFactory.getInstance().createDocument();
            doc.addElement("import");

            //导出字典
            exportDictionary(doc.getRootElement());

            //导出指定应用程序
            exportApplications(doc.getRootElement(), appList);

            //准备导出目录
            StringBuilder sb = new StringBuilder();
            sb.append(Framework.instance().getApplicationPath());
            sb.append("/export/");
            String export = sb.toString();
            File file = new File(export);
            // mkdir creates only the last level, so the application path returned by Framework
            // must already exist.
            if (!file.exists()) file.mkdir();
            sb.append(publish_uid);
            // The joined directory is passed through FileUtil.checkPath against the export base,
            // and its result is the directory that is created.
            file = new File(FileUtil.checkPath(export, sb.toString()));
            if (!file.exists()) file.mkdir();

            String exportDir = sb.toString();
            // 导出xml
            File tempF = new File(exportDir + "/app_" +  publish_uid + ".xml");
            OutputStream os = null;
            XMLWriter xmlWriter = null;
            try {
                os = new FileOutputStream(tempF);
                OutputFormat format = OutputFormat.createPrettyPrint();
                xmlWriter = new XMLWriter(os, format);
                // Pretty printing affects the file bytes and so the MD5 computed from them.
                xmlWriter.write(doc);
                xmlWriter.close();
                os.close();
            } catch (Exception e) {
                throw e;
            } finally {
                if (xmlWriter != null) {
                    xmlWriter.close();
                }
                if (os != null) {
                    os.close();
                }
            }

            /**
             * 获取MD5
             */
            String app_md5 = FileUtil.getFileMD5(new File(tempF.getAbsolutePath())).toUpperCase();

            //复制outdb.xml到导出目录
            URL outdb = this.getClass().getResource("/outdb.xml");
            // outdb.xml is looked up at the classpath root and copied only when its URL path,
            // percent-decoded as UTF-8, names an existing plain file. When the resource lives
            // inside an archive, the file check fails and nothing is copied.
            if(outdb != null) {
                String outdb_path =  URLDecoder.decode(outdb.getPath(), "UTF-8");
                File outdbF = new File(outdb_path);
                if(outdbF.exists() && outdbF.isFile()) {
                    FileUtil.copyFile(outdbF, new File(exportDir + "/outdb.xml"));
                }
            }

            //业务层js根目录
            String baseDir = DocumentStorage.getAbsolutePath("", "rootdm/applications/js");
            // The base script directory is created when missing, so the copies below have a root
            // even when no scripts exist yet.
            file = new File(baseDir);
            if(!file.exists()) file.mkdir();

            String exportJsDir = exportDir + "/js";
            //导出所有业务层文件
            if(bizPath != null && "all".equals(bizPath)) {
                // "all" copies the whole script tree. The per-application client and server copies
                // done in the other branches are then not needed.
                FileUtil.copyDirectiory(baseDir, exportJsDir);
            }
            //导出选中业务层文件
            else if(bizPath != null){

                // bizPath is a comma-separated list of paths relative to the script root, for
                // example "client/crm/a.js,server/crm".
                String[] splits = bizPath.split(",");
                for(int i = 0; i < splits.length; i++) {
                    String split = splits[i];
                    FileUtil.checkPath(baseDir, baseDir + "/" + split);	// 只导出业务层目录内的文件
                    // For "client/crm/a.js" the loop creates exportDir/js/client and
                    // exportDir/js/client/crm. The last segment is left for the copy below,
                    // because it may be a file or a folder.
                    String[] parentDirs = split.split("/");
                    // 判断父目录是否存在 不存在则创建
                    sb.setLength(0);
                    sb.append(exportJsDir);
                    for(int j = 0; j < parentDirs.length - 1; j++) {
                        sb.append("/").append(parentDirs[j]);
                        File dir = new File(sb.toString());
                        if(!dir.exists()) dir.mkdirs();
                    }

                    File s = new File(baseDir +"/"+ split);
                    //是文件夹则递归导出 是文件直接导出
                    if(s.isDirectory()) {
                        FileUtil.copyDirectiory(baseDir +"/"+ split, exportJsDir +"/"+ split);
                    }else {
                        FileUtil.copyFile(s, new File(exportJsDir +"/"+ split));
                    }
                }


                // After the chosen paths, each application's own client and server folders are
                // added too. A folder is copied only when it exists and is not empty.
                for(int i = 0; i < appList.size(); i++) {
                    File appFile = new File(baseDir + "/" + "client" + "/" + appList.get(i));
                    if(appFile.exists() && appFile.listFiles().length > 0)
                        FileUtil.copyDirectiory(baseDir + "/" + "client" + "/" + appList.get(i), exportJsDir + "/" + "client" + "/" + appList.get(i));

                    appFile = new File(baseDir + "/" + "server" + "/" + appList.get(i));
                    if(appFile.exists() && appFile.listFiles().length > 0)
                        FileUtil.copyDirectiory(baseDir + "/" + "server" + "/" + appList.get(i), exportJsDir + "/" + "server" + "/" + appList.get(i));

                }

            }else {
                // With no bizPath, only the client/<app> and server/<app> folders of the exported
                // applications are included.
                for(int i = 0; i < appList.size(); i++) {
                    File appFile = new File(baseDir + "/" + "client" + "/" + appList.get(i));
                    if(appFile.exists() && appFile.listFiles().length > 0)
                        FileUtil.copyDirectiory(baseDir + "/" + "client" + "/" + appList.get(i), exportJsDir + "/" + "client" + "/" + appList.get(i));

                    appFile = new File(baseDir + "/" + "server" + "/" + appList.get(i));
                    if(appFile.exists() && appFile.listFiles().length > 0)
                        FileUtil.copyDirectiory(baseDir + "/" + "server" + "/" + appList.get(i), exportJsDir + "/" + "server" + "/" + appList.get(i));

                }
            }

            //导出所选appList/xpt/part下面文件夹到导出目录/xpt/application目录下
            String xptDir = Framework.instance().getApplicationPath() + "/" + "xpt" + "/" + "part";
            // Report parts for each exported application are copied from <appPath>/xpt/part/<app>
            // to xpt/application/<app> inside the package. Applications without such a folder are
            // skipped.
            String xptMoveDir = exportDir + "/xpt";
            File xptMoveF = new File(xptMoveDir);
            if(!xptMoveF.exists()) xptMoveF.mkdir();

            xptMoveF = new File(xptMoveDir + "/application");
            if(!xptMoveF.exists()) xptMoveF.mkdir();

            for(int i = 0; i < appList.size(); i++) {
                String appName = appList.get(i);
                sb.setLength(0);
                sb.append(xptDir).append("/").append(appName);
                File xptAppDir = new File(sb.toString());
                if(xptAppDir.exists() && xptAppDir.isDirectory()) {
                    // xptMoveF is a File here; string concatenation uses its path, giving
                    // <exportDir>/xpt/application/<app>.
                    FileUtil.copyDirectiory(sb.toString(), xptMoveF + "/" + appName);
                }
            }


            // 压缩添加到压缩包zip
            sb.setLength(0);
            sb.append(export);
            sb.append("app_").append(publish_uid).append(".zip");
            // The zip is written beside the temporary directory rather than inside it, so the
            // archive does not include itself.
            ZipUtil.zip(exportDir, sb.toString());

            //删除导出临时目录
            FileUtil.deleteFile(new File(exportDir));

            return app_md5;
        } catch (Exception e) {
        	// Errors are logged and rethrown. When a step fails, the temporary export directory
        	// stays on disk because the delete above is skipped.
        	logger.error(e.getMessage(), e);
            throw e;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }

    /**
     * Regenerates the current login domain's dictionary file, reads it from that domain's storage,
     * and appends a detached copy of its root. Importing this section later feeds it back through
     * importDictionary.
     */
    public void exportDictionary(Element rootEl) throws Exception {
		Domain domain = Environment.instance().getDomain(LoginSession.currentDomainId());
		DictionaryService service = new DictionaryService();
		service.generateXml();
		String dictFile = DocumentStorage.getAbsolutePath( domain.getStorageName(), DictionaryService.DICTIONARY_FILE );
		Document dictDoc = readXml(dictFile);
        rootEl.add(dictDoc.getRootElement().createCopy());
    }

    /**
     * Adds one "applications" element with one child per name, in list order. An unknown name
     * makes exportApplication throw, and exportFile then aborts the whole export.
     */
    public void exportApplications(Element rootEl, List<String> appList)
            throws Exception {
        Element appsEl = rootEl.addElement("applications");
        Iterator<String> iter = appList.iterator();
        while (iter.hasNext()) {
            String appName = iter.next();
            exportApplication(appName, appsEl);
        }
    }

    /**
     * The application is found by name under the fixed workspace group with id 16, and its
     * privateValue supplies the root element with its attributes. EntityRoot, UIRoot, ReportRoot,
     * PermissionRoot and MenuRoot are required; WorkflowRoot is optional. The finished element is
     * attached to appsEl only at the end, so a failure leaves no partial application in the
     * output.
     */
    public void exportApplication(String appName, Element appsEl)
            throws Exception {

        Group root = Environment.instance().getGroup(16L);
        Group appGroup = root.findFromName(appName);
        if (appGroup == null)
            throw new BusinessException("Workshop.ApplicationNotFound", "无法找到相应的应用程序对象。");

        Document doc;
        try {
            doc = xreader.read(new StringReader(appGroup.getPrivateValue()));
        } catch (Exception e) {
        	logger.error(appGroup.getPrivateValue(), e);
            throw e;
        }
        Element appEl = doc.getRootElement();
        appsUID.add(appEl.attributeValue("uid"));
        // A dom4j element can belong to only one parent, so it is detached from its temporary
        // document before it is added to appsEl. The same step recurs wherever a parsed root is
        // moved.
        doc.remove(appEl);
        appEl.addAttribute("name", appGroup.getName());

        Group group = appGroup.findFromName("EntityRoot");
        if (group == null)
            throw new BusinessException("Workshop.ApplicationError", "应用程序结构错误，无法找到实体结构定义。");
        // Diagrams found anywhere in the entity tree are collected into a sibling DiagramRoot.
        // UIRoot and ReportRoot pass null because no EntityDiagram nodes are expected there.
        exportAppGroup(group, appEl.addElement("EntityRoot"), "", appEl.addElement("DiagramRoot"));

        group = appGroup.findFromName("UIRoot");
        if (group == null)
            throw new BusinessException("Workshop.ApplicationError", "应用程序结构错误，无法找到控制界面结构定义。");
        exportAppGroup(group, appEl.addElement("UIRoot"), "", null);

        group = appGroup.findFromName("ReportRoot");
        if (group == null)
            throw new BusinessException("Workshop.ApplicationError", "应用程序结构错误，无法找到控制界面结构定义。");
        exportAppGroup(group, appEl.addElement("ReportRoot"), "", null);

        group = appGroup.findFromName("PermissionRoot");
        if (group == null)
            throw new BusinessException("Workshop.ApplicationError", "应用程序结构错误，无法找到权限结构定义。");
        exportAppPermission(group, appEl.addElement("PermissionRoot"));

        group = appGroup.findFromName("MenuRoot");
        if (group == null)
            throw new BusinessException("Workshop.ApplicationError", "应用程序结构错误，无法找到菜单结构定义。");
        exportAppMenu(group, appEl.addElement("MenuRoot"));

        group = appGroup.findFromName("WorkflowRoot");
        if (group != null) {
            Element rootEl = appEl.addElement("WorkflowRoot");
            exportWorkflowGroup(group, rootEl, "");
            // exportWorkflowGroup covers definitions inside nested workflow groups, and
            // exportWorkflow then adds the definitions attached directly to WorkflowRoot.
            exportWorkflow(group, rootEl);
        }

        // MobileRoot is always added. It stays empty when the application has no Mobile directory.
        exportMobile(appEl.attributeValue("uid"), appEl.addElement("MobileRoot"));

        appsEl.add(appEl);
    }

    /**
     * Walks a subtree and writes items flat into rootEl, each with a path attribute. Example:
     * folder "Sales" containing "Orders" containing an Entity gives that entity path
     * "/Sales/Orders". Any node type other than the five named kinds counts as a folder: it is
     * recursed into when it has children and is never emitted itself, so folders survive only
     * through the paths.
     */
    private void exportAppGroup(Group group, Element rootEl, String path, Element diagramRootEl)
            throws Exception {
        Document doc;
        Iterator<Group> iter = group.getChildren().iterator();
        while (iter.hasNext()) {
            Group chGroup = iter.next();
            try {
                doc = xreader.read(new StringReader(chGroup.getPrivateValue()));
            } catch (Exception e) {
            	logger.error(chGroup.getName() + chGroup.getPrivateValue(),
                        e);
                // With exportError false, a child whose privateValue does not parse is skipped
                // together with its whole subtree.
                if (exportError)
                    throw new Exception("XML文件错误：" + chGroup.getPrivateValue(), e);
                else
                    continue;
            }
            Element el = doc.getRootElement();
            doc.remove(el);
            String nodeType = el.getName();

            if ("Entity".equals(nodeType)) {
                exportEntity(chGroup, el);
                el.addAttribute("path", path);
                rootEl.add(el);
            } else if ("FreeForm".equals(nodeType)) {
                exportFreeForm(chGroup, el);
                el.addAttribute("path", path);
                rootEl.add(el);
            } else if ("QueryPage".equals(nodeType)) {
                exportPage(chGroup, el);
                el.addAttribute("path", path);
                rootEl.add(el);
            } else if ("Report".equals(nodeType)) {
            	exportReport(chGroup, el);
                el.addAttribute("path", path);
                rootEl.add(el);
            } else if ("EntityDiagram".equals(nodeType)) {
                Element edEl = diagramRootEl.addElement("EntityDiagram");
                edEl.addAttribute("name", el.attributeValue("label"));
                edEl.addAttribute("label", el.attributeValue("label"));
                edEl.addAttribute("uid", el.attributeValue("uid"));
                edEl.addAttribute("path", path);
                String diagramPath = WorkshopService.getDiagramFile(el.attributeValue("uid"));
                File df = new File(diagramPath);
                // A diagram without its file on disk keeps its entry but gets no file child.
                // importDiagram then creates the node and writes no file.
                if(!df.exists()) continue;
                edEl.addElement("file").add(xreader.read(df).getRootElement());
            } else {
                if (chGroup.getChildren().size() > 0) {
                    exportAppGroup(chGroup, rootEl, path + "/" + chGroup.getName(), diagramRootEl);
                }
            }
        }
    }
    /**
     * Adds the entity file, the optional extension file, and the form, query and report children
     * with their own side files. The entity group must have FormGroup, QueryGroup and ReportGroup
     * children. A missing or unreadable child side file throws when exportError is true; otherwise
     * the child is left out.
     */
    private void exportEntity(Group group, Element entityEl)
            throws Exception {
        String entityUID = entityEl.attributeValue("uid");
        Document entityDoc = WorkshopService.getEntityXml(entityUID);
        entityEl.addElement("file").add(entityDoc.getRootElement());

        Document extDoc = WorkshopService.getEntityExtXml(entityUID);
        if (extDoc != null)
            entityEl.addElement("ExtensionFile").add(extDoc.getRootElement());

        entityEl.addAttribute("name", group.getName());

        Group formGroup = group.findFromName("FormGroup");
        Iterator<Group> iter = formGroup.getChildren().iterator();
        while (iter.hasNext()) {
            Group chGroup = iter.next();
            Document doc = xreader.read(new StringReader(chGroup.getPrivateValue()));
            Element el = doc.getRootElement();
            String uid = el.attributeValue("uid");
            el.addAttribute("name", chGroup.getName());
            try {
                el.add(readXml(WorkshopService.getFormFile(uid)).getRootElement());
                entityEl.add(el);
            } catch (Exception e) {
            	// The message carries the parent entity's privateValue, while the thrown exception
            	// below carries the form's own.
            	logger.error("XML文件错误：" + group.getPrivateValue(), e);
                if (exportError)
                    throw new Exception("XML文件错误：" + chGroup.getPrivateValue(), e);
            }
        }

        Group queryGroup = group.findFromName("QueryGroup");
        Iterator<Group> iter1 = queryGroup.getChildren().iterator();
        while (iter1.hasNext()) {
            Group chGroup = iter1.next();
            Document doc = xreader.read(new StringReader(chGroup.getPrivateValue()));
            Element el = doc.getRootElement();
            doc.remove(el);
            String uid = el.attributeValue("uid");
            el.addAttribute("name", chGroup.getName());

            try {
                el.add(readXml(WorkshopService.getQueryFile(uid)).getRootElement());
                entityEl.add(el);
            } catch (Exception e) {
            	logger.error(e);
                if (exportError)
                    throw new Exception("XML文件错误：" + chGroup.getPrivateValue(), e);
            }
        }

        Group reportGroup = group.findFromName("ReportGroup");
        Iterator<Group> iter2 = reportGroup.getChildren().iterator();
        while (iter2.hasNext()) {
            Group chGroup = iter2.next();
            Document doc = xreader.read(new StringReader(chGroup.getPrivateValue()));
            Element el = doc.getRootElement();
            doc.remove(el);
            String uid = el.attributeValue("uid");
            el.addAttribute("name", chGroup.getName());

            try {
                el.add(readXml(WorkshopService.getReportFile(uid)).getRootElement());
                entityEl.add(el);
            } catch (Exception e) {
            	logger.error(e);
                if (exportError)
                    throw new Exception("XML文件错误：" + chGroup.getPrivateValue(), e);
            }
        }
    }

    /**
     * The form's side file is looked up by the uid in its privateValue and appended under the
     * node. When it cannot be read and exportError is false, the node is still exported, only
     * without a definition child.
     */
    private void exportFreeForm(Group group, Element formEl)
            throws Exception {
        formEl.addAttribute("name", group.getName());
        String uid = formEl.attributeValue("uid");
        try {
            Document formDoc =readXml(WorkshopService.getFormFile(uid));
            formEl.add(formDoc.getRootElement());
        } catch (Exception e) {
        	logger.error(e);
            if (exportError)
                throw new Exception("XML文件错误：" + group.getPrivateValue(), e);
        }
    }

    /**
     * Same pattern as exportFreeForm, reading the page file by uid.
     */
    private void exportPage(Group group, Element pageEl)
            throws Exception {
        pageEl.addAttribute("name", group.getName());
        String uid = pageEl.attributeValue("uid");
        try {
            Document pageDoc =readXml(WorkshopService.getPageFile(uid));
            pageEl.add(pageDoc.getRootElement());
        } catch (Exception e) {
        	logger.error(e);
            if (exportError)
                throw new Exception("XML文件错误：" + group.getPrivateValue(), e);
        }
    }

    /**
     * Same pattern as exportFreeForm, reading the report file by uid.
     */
    private void exportReport(Group group, Element reportEl)
            throws Exception {
        reportEl.addAttribute("name", group.getName());
        String uid = reportEl.attributeValue("uid");
        try {
            Document pageDoc =readXml(WorkshopService.getReportFile(uid));
            reportEl.add(pageDoc.getRootElement());
        } catch (Exception e) {
        	logger.error(e);
            if (exportError)
                throw new Exception("XML文件错误：" + group.getPrivateValue(), e);
        }
    }

    /**
     * Each direct child of PermissionRoot becomes an element named by its own fragment, with a
     * name attribute. exportPermissionGroup then fills in nested groups and resources.
     */
    private void exportAppPermission(Group group, Element rootEl)
            throws Exception {
        Iterator<Group> iter = group.getChildren().iterator();
        while (iter.hasNext()) {
            Group chGroup = iter.next();
            Document doc = xreader.read(new StringReader(chGroup.getPrivateValue()));
            Element el = doc.getRootElement();
            doc.remove(el);
            el.addAttribute("name", chGroup.getName());
            rootEl.add(el);
            exportPermissionGroup(chGroup, el);
        }
    }

    /**
     * Nested groups come first, recursively, and then the group's own resources fetched through
     * em. Each row's privateValue must be a complete XML element, since it is parsed as is.
     */
    private void exportPermissionGroup(Group group, Element groupEl)
            throws Exception {
        Iterator<Group> iter = group.getChildren().iterator();
        while (iter.hasNext()) {
            Group chGroup = iter.next();
            Document doc = xreader.read(new StringReader(chGroup.getPrivateValue()));
            Element el = doc.getRootElement();
            doc.remove(el);
            el.addAttribute("name", chGroup.getName());
            groupEl.add(el);
            exportPermissionGroup(chGroup, el);
        }

        Query query = em.createQuery("from Resource r where r.group.id = :groupId");
        query.setParameter("groupId", group.getId());
        List list = query.getResultList();
        Iterator iter1 = list.iterator();
        while (iter1.hasNext()) {
            Resource res = (Resource)iter1.next();
            Document doc = xreader.read(new StringReader(res.getPrivateValue()));
            Element el = doc.getRootElement();
            doc.remove(el);
            el.addAttribute("name", res.getName());
            groupEl.add(el);
        }
    }

    /**
     * Menu groups store only attribute text, so the fragment is wrapped before parsing. Example:
     * privateValue uid="A1" label="Main" becomes <MenuGroup uid="A1" label="Main" />, and the
     * group name and note are then added as attributes.
     */
    private void exportAppMenu(Group group, Element rootEl)
            throws Exception {
        Iterator<Group> iter = group.getChildren().iterator();
        while (iter.hasNext()) {
            Group chGroup = iter.next();
            Document doc = xreader.read(new StringReader("<MenuGroup " + chGroup.getPrivateValue() + " />"));
            Element el = doc.getRootElement();
            doc.remove(el);
            el.addAttribute("name", chGroup.getName());
            el.addAttribute("note", chGroup.getNote());
            rootEl.add(el);
            exportMenuGroup(chGroup, el);
        }
    }

    /**
     * Emits the group's menu resources as Menu elements first, then its child groups, found by a
     * parent-id query, recursively as MenuGroup elements. A menu with a non-empty uid also carries
     * its page file, which importMenuGroup later saves back by that uid.
     */
    private void exportMenuGroup(Group group, Element groupEl)
            throws Exception {
        Resource res;

        Query query = em.createQuery("from Resource r where r.group.id = :groupId");
        query.setParameter("groupId", group.getId());
        List list = query.getResultList();
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            res = (Resource)iter.next();
            Document doc = xreader.read(new StringReader("<Menu " + res.getPrivateValue() + " />"));
            Element el = doc.getRootElement();
            doc.remove(el);
            el.addAttribute("name", res.getName());
            el.addAttribute("note", res.getNote());
            groupEl.add(el);
            String uid = el.attributeValue("uid");

            if (uid != null && uid.length() > 0) {
                Document pageDoc = readXml(WorkshopService.getPageFile(uid));
                el.add(pageDoc.getRootElement());
            }
        }

        query = em.createQuery("from Group g where g.parent.id = :groupId");
        query.setParameter("groupId", group.getId());
        list = query.getResultList();
        Iterator iter1 = list.iterator();
        while (iter1.hasNext()) {
            Group child = (Group)iter1.next();
            Document doc = xreader.read(new StringReader("<MenuGroup " + child.getPrivateValue() +
                    " />"));
            Element el = doc.getRootElement();
            doc.remove(el);
            el.addAttribute("name", child.getName());
            el.addAttribute("note", child.getNote());
            groupEl.add(el);
            exportMenuGroup(child, el);
        }
    }

    /**
     * Every WorkflowGroup node gets its definitions and a path attribute and is added flat to
     * rootEl. Any node with children is also recursed into, so nested workflow groups appear flat
     * with longer paths.
     */
    private void exportWorkflowGroup(Group group, Element rootEl, String path)
            throws Exception {

        Iterator<Group> iter = group.getChildren().iterator();
        while (iter.hasNext()) {
            Group chGroup = iter.next();
            Document doc = null;
            try {
                doc = xreader.read(new StringReader(chGroup.getPrivateValue()));
            } catch (Exception e) {
            	logger.error(chGroup.getName() + chGroup.getPrivateValue(), e);
                if (exportError)
                    throw new Exception("XML文件错误：" + chGroup.getPrivateValue(), e);
                else
                    continue;
            }
            Element el = doc.getRootElement();
            doc.remove(el);
            String nodeType = el.getName();

            if ("WorkflowGroup".equals(nodeType)) {

                exportWorkflow(chGroup, el);
                el.addAttribute("path", path);

                rootEl.add(el);
            }
            if (chGroup.getChildren().size() > 0) {
                exportWorkflowGroup(chGroup, rootEl, path + "/" + chGroup.getName());
            }
        }
    }

    /**
     * Only the definitions whose group is exactly this one are added. Each is exported through
     * WorkflowDefinitionService, and its root element is appended directly.
     */
    private void exportWorkflow(Group group, Element workflowEl)
            throws Exception {

        WorkflowDefinitionService service = new WorkflowDefinitionService();
        List<ProcessDefinition> list = service.getGroupDefinitions(group.getId());
        Iterator<ProcessDefinition> it = list.iterator();
        while (it.hasNext()) {
            ProcessDefinition def = it.next();
            Document defdoc = service.exportDefinition(def);
            workflowEl.add(defdoc.getRootElement());
        }

    }

    /**
     * Uses its own session context and a local entity manager, not the em field. An empty uid list
     * returns before opening a session or adding the element. An unknown uid is skipped, and when
     * a uid matches several definitions only the first result is exported.
     */
    public void exportWorkflowDefinition(Element rootEl, List<String> defUidList)
            throws Exception {
        if (defUidList.size() == 0) return;

        SessionContext ctx = null;
        try {
            ctx = EntityManagerUtil.currentContext();
            EntityManager em = ctx.getEntityManager();
            Element defRootEl = rootEl.addElement("workflow-definitions");

            WorkflowDefinitionService service = new WorkflowDefinitionService();

            Iterator<String> iter = defUidList.iterator();
            while (iter.hasNext()) {
                String defUID = iter.next();

                Query query = em.createQuery("from ProcessDefinition d where d.uid = :uid ");
                query.setParameter("uid", defUID);
                List defList = query.getResultList();
                if (defList.size() > 0) {
                    ProcessDefinition def = (ProcessDefinition) defList.get(0);
                    Document defdoc = service.exportDefinition(def);
                    defRootEl.addElement("definition").add(defdoc.getRootElement());
                }
            }
        } catch (Exception e) {
        	logger.error(e.getMessage(), e);
            throw e;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }

    /**
     * 导出 mobile 相关目录
     * @param appUID
     * @param mobileEl
     */
    private void exportMobile(String appUID, Element mobileEl) throws Exception {
        // Looks in <storage>/rootdm/applications/<appUID>/Mobile. A missing directory returns
        // quietly and leaves mobileEl empty.
        StringBuilder sb = new StringBuilder();
        sb.append(DocumentStorage.getAbsolutePath("", "rootdm/applications")).append("/").append(appUID).append("/Mobile");

        try {
            File mf = new File(sb.toString());
            if(!mf.exists() || !mf.isDirectory()) return;

            sb.append("/pages");

            String pagesPath = sb.toString();

            for(File mxpt : mf.listFiles()) {
                String fileName = mxpt.getName();
                // A file qualifies when its name contains ".mxpt", and the UI name is the text
                // before the last occurrence, so "home.mxpt" gives "home".
                if(mxpt.isFile() && fileName.lastIndexOf(".mxpt") != -1) {

                    Element root = xreader.read(mxpt).getRootElement();
                    Element muiEl = mobileEl.addElement("MobileUI");
                    muiEl.addAttribute("name", fileName.substring(0, fileName.lastIndexOf(".mxpt")));
                    muiEl.addElement("file").add(root);

                    List cmpList = root.elements("CustomerMobilePage");
                    if(cmpList == null || cmpList.isEmpty()) continue;

                    for(Object obj : cmpList) {
                        Element cmpEl = (Element)obj;
                        // The page file name joins the UI root uid and the page uid, for example
                        // U1 and P2 give pages/U1.P2.xml. Pages whose file is missing are skipped.
                        String uid = root.attributeValue("uid") + "." + cmpEl.attributeValue("uid");

                        sb.setLength(0);
                        sb.append(pagesPath).append("/").append(uid).append(".xml");
                        File cmpFile = new File(sb.toString());
                        if(!cmpFile.exists() || !cmpFile.isFile()) continue;

                        Element page = muiEl.addElement("page");
                        page.addAttribute("name", uid);
                        page.addElement("file").add(xreader.read(cmpFile).getRootElement());

                    }
                }
            }
        }catch(Exception e) {
            logger.error(e.getMessage(), e);
            throw e;
        }
    }
    /**
     * Copies one entry, written as "type.entry" such as "Gender.Male", from a full dictionary
     * document into dictEl. The type element is created when missing, and the entry is not copied
     * again when already present. Text that does not split into exactly two parts, like "a.b.c",
     * throws, as does an unknown type or entry. dictDoc's root must be named "dictionary" for the
     * absolute lookup to match.
     */
    protected void addDictionaryEntry(Document dictDoc, Element dictEl, String dict)
	       throws Exception {
		String[] parts = dict.split("\\.");
		if (parts == null || parts.length != 2)
		   throw new Exception("字典表表示法错误：" + dict);
		StringBuilder sb = new StringBuilder();
		sb.append("/dictionary/type[@name=\"").append(parts[0]).append("\"]");
		Element typeEl = (Element) dictDoc.selectSingleNode(sb.toString());
		if (typeEl == null)
		   throw new Exception("无法找到字典表类型:" + dict);
		sb.setLength(0);
		sb.append("type[@name=\"").append(parts[0]).append("\"]");
		Element ttypeEl = (Element) dictEl.selectSingleNode(sb.toString());
		if (ttypeEl == null)
		   ttypeEl = dictEl.addElement("type").addAttribute("name",
		    typeEl.attributeValue("name"));
		sb.setLength(0);
		sb.append("entry[@name=\"").append(parts[1]).append("\"]");
		Element entryEl = (Element) typeEl.selectSingleNode(sb.toString());
		if (entryEl == null)
		   throw new Exception("无法找到字典表定义:" + dict);
		sb.setLength(0);
		sb.append("entry[@name=\"").append(parts[1]).append("\"]");
		Element tentryEl = (Element) ttypeEl.selectSingleNode(sb.toString());
		if (tentryEl == null)
		   ttypeEl.add(entryEl.createCopy());
    }

    /**
     * For each software element, the service is found by name within its group path or created,
     * with state 1, note and price set. Its items are then updated or created and recorded in
     * mapItem. Finally an apply or reapply bill for enterprise id 1 lists every item id the
     * service has. A missing or non-numeric price makes Long.parseLong throw, which rolls back the
     * whole import.
     */
    private void importService(Element services, EntityManager em)
            throws Exception {
        List softwares = services.selectNodes("software");
        ServiceManager serviceManager = new ServiceManager();
        Group serviceGroup = Environment.instance().getGroup(13L);
        StringBuilder sb = new StringBuilder();

        Iterator iter = softwares.iterator();
        while (iter.hasNext()) {
            Element software = (Element) iter.next();
            String serviceName = software.attributeValue("name");

            //找到或创建服务组
            Group group = findGroup(serviceGroup, software.attributeValue("group"), 8);

            Query query = em.createQuery(
                    "from SoftwareService s where s.name = :name and s.group.id = :groupId");
            query.setParameter("name", serviceName);
            query.setParameter("groupId", group.getId());
            List list = query.getResultList();
            boolean isNew;
            SoftwareService softwareService;
            if (list.size() > 0) {
                isNew = false;
                softwareService = (SoftwareService) list.get(0);
                softwareService.setState(1);
                softwareService.setNote(software.attributeValue("note"));
                softwareService.setPrice(Long.parseLong(software.attributeValue("price")));
                softwareService = serviceManager.modifySoftwareService(softwareService);
            } else {
                isNew = true;
                softwareService = new SoftwareService();
                softwareService.setName(serviceName);
                softwareService.setState(1);
                softwareService.setNote(software.attributeValue("note"));
                softwareService.setPrice(Long.parseLong(software.attributeValue("price")));
                softwareService = serviceManager.createSoftwareService(softwareService, group.getId());
            }

            //保存服务项目
            List items = software.selectNodes("item");
            Iterator iter2 = items.iterator();
            while(iter2.hasNext()) {
                Element item = (Element) iter2.next();
                String itemName = item.attributeValue("name");

                BusinessServiceItem serviceItem = null;
                // Items of a newly created service cannot already exist, so the lookup is skipped
                // and each item is created.
                if (!isNew) {
                    query = em.createQuery(
                            "from BusinessServiceItem i where i.name = :name and i.service.id = :serviceId");
                    query.setParameter("name", itemName);
                    query.setParameter("serviceId", softwareService.getId());
                    list = query.getResultList();
                    if (list.size() > 0) {
                        serviceItem = (BusinessServiceItem) list.get(0);
                        serviceItem.setState(1);
                        serviceItem.setNote(item.attributeValue("note"));
                        serviceItem.setPrice(Long.parseLong(item.attributeValue("price")));
                        serviceItem.setEnterpriseDefault(Boolean.parseBoolean(item.attributeValue("enterpriseDefault")));
                        serviceItem.setPersonalDefault(Boolean.parseBoolean(item.attributeValue("personalDefault")));
                        serviceItem = serviceManager.modifyServiceItem(serviceItem);
                    }
                }
                if (serviceItem == null){
                    serviceItem = new BusinessServiceItem();
                    serviceItem.setName(itemName);
                    serviceItem.setState(1);
                    serviceItem.setNote(item.attributeValue("note"));
                    serviceItem.setPrice(Long.parseLong(item.attributeValue("price")));
                    serviceItem.setEnterpriseDefault(Boolean.parseBoolean(item.attributeValue("enterpriseDefault")));
                    serviceItem.setPersonalDefault(Boolean.parseBoolean(item.attributeValue("personalDefault")));
                    serviceItem = serviceManager.createServiceItem(serviceItem, softwareService.getId());
                }

                // A later software element with the same service and item names replaces the
                // earlier map entry.
                mapItem.put(serviceName+"."+itemName, serviceItem);
            } //end item

            //保存软件服务申请开通记录
            boolean isApplied = false;
            query = em.createQuery(
                    "from UsedService u where u.enterpriseUser.id = :enterpriseId and u.service.id = :serviceId");
            query.setParameter("enterpriseId", 1L);
            query.setParameter("serviceId", softwareService.getId());
            list = query.getResultList();
            // The existence of a usage row for enterprise 1 decides between reapplyService and
            // applyService below.
            if (list.size() > 0) isApplied = true;

            sb.setLength(0);
            // The id list comes from the database, not the XML, so it also includes items that
            // existed before this import. Three items give a list like "11,12,15".
            query = em.createQuery(
                    "from BusinessServiceItem i where i.service.id = :serviceId");
            query.setParameter("serviceId", softwareService.getId());
            list = query.getResultList();
            Iterator iter3 = list.iterator();
            while(iter3.hasNext()) {
                BusinessServiceItem serviceItem = (BusinessServiceItem) iter3.next();
                if (sb.length() > 0) sb.append(",");
                sb.append(serviceItem.getId());
            }

            Date now = new Date(System.currentTimeMillis());
            ApplyServiceBill bill = new ApplyServiceBill();
            bill.setEnterpriseId(1L);
            bill.setServiceId(softwareService.getId());
            bill.setServiceItems(sb.toString());
            bill.setBillingTime(now);
            if (isApplied) {
                serviceManager.reapplyService(bill);
            } else {
                serviceManager.applyService(bill);
            }
        } //end software
    }  //end importService()

    /**
     * The position of each top-level menuitem, counting from 0, is passed down as its order, which
     * importMenuGroup stores in the note.
     */
    private void importMenu(Group parent, Element menuEl, EntityManager em)
            throws Exception {
        List submenus = menuEl.selectNodes("menuitem");
        if (submenus == null || submenus.size() == 0) return;

        ResourceService resService = new ResourceService();
        int order = 0;
        Iterator iter = submenus.iterator();
        while (iter.hasNext()) {
            importMenuGroup(parent, (Element) iter.next(), order, em, groupService, resService, null);
            order++;
        }
    }

    /**
     * An element without menuitem children becomes a menu Resource (type id 2) under parent,
     * matched by label. Otherwise it becomes a Group with member type 3, also matched by label,
     * and its children are recursed into. A non-empty "services" attribute replaces the inherited
     * svrNames for this element and everything below it.
     */
    private void importMenuGroup(Group parent, Element menuEl, int order,
                                 EntityManager em, GroupService groupService,
                                 ResourceService resService, String[] svrNames)
            throws Exception {
        List submenus = menuEl.selectNodes("menuitem");
        String services = menuEl.attributeValue("services");
        if (services != null && services.length() > 0) svrNames = services.split(",");

        if (submenus == null || submenus.size() == 0) {
            String type = menuEl.attributeValue("type");
            String name = menuEl.attributeValue("label");
            String appName = menuEl.attributeValue("appName");
            String title = menuEl.attributeValue("title");
            String action = menuEl.attributeValue("action");
            String url = menuEl.attributeValue("url");
            String tray = menuEl.attributeValue("tray");
            String show = menuEl.attributeValue("show");
            String x = menuEl.attributeValue("x");
            String y = menuEl.attributeValue("y");
            String width = menuEl.attributeValue("width");
            String height = menuEl.attributeValue("height");
            String iconUrl = menuEl.attributeValue("iconUrl");
            String iconSize = menuEl.attributeValue("iconSize");
            String definitionName = menuEl.attributeValue("definitionName");
            String taskName = menuEl.attributeValue("taskName");
            String alink = menuEl.attributeValue("alink");
            String bizApp = menuEl.attributeValue("bizApp");
            String bizAppName = menuEl.attributeValue("bizAppName");


            // Builds attribute text with each non-empty attribute written as name="value" plus a
            // space, in the fixed order below. For example, title Home and url /h give
            // title="Home" url="/h" .
            StringBuilder priValue = new StringBuilder();
            if (appName != null && appName.length() > 0) {
                priValue.append("appName=\"");
                priValue.append(appName);
                priValue.append("\" ");
            }
            if (title != null && title.length() > 0) {
                priValue.append("title=\"");
                priValue.append(title);
                priValue.append("\" ");
            }
            if (tray != null && tray.length() > 0) {
                priValue.append("tray=\"");
                priValue.append(tray);
                priValue.append("\" ");
            }
            if (show != null && show.length() > 0) {
                priValue.append("show=\"");
                priValue.append(show);
                priValue.append("\" ");
            }
            if (x != null && x.length() > 0) {
                priValue.append("x=\"");
                priValue.append(x);
                priValue.append("\" ");
            }
            if (y != null && y.length() > 0) {
                priValue.append("y=\"");
                priValue.append(y);
                priValue.append("\" ");
            }
            if (width != null && width.length() > 0) {
                priValue.append("width=\"");
                priValue.append(width);
                priValue.append("\" ");
            }
            if (height != null && height.length() > 0) {
                priValue.append("height=\"");
                priValue.append(height);
                priValue.append("\" ");
            }
            if (definitionName != null && definitionName.length() > 0) {
                priValue.append("definitionName=\"");
                priValue.append(definitionName);
                priValue.append("\" ");
            }
            if (taskName != null && taskName.length() > 0) {
                priValue.append("taskName=\"");
                priValue.append(taskName);
                priValue.append("\" ");
            }
            if (action != null && action.length() > 0) {
                priValue.append("action=\"");
                priValue.append(action);
                priValue.append("\" ");
            }
            if (url != null && url.length() > 0) {
                priValue.append("url=\"");
                priValue.append(url);
                priValue.append("\" ");
            }
            if (iconUrl != null && iconUrl.length() > 0) {
                priValue.append("iconUrl=\"");
                priValue.append(iconUrl);
                priValue.append("\" ");
            }
            if (iconSize != null && iconSize.length() > 0) {
                priValue.append("iconSize=\"");
                priValue.append(iconSize);
                priValue.append("\" ");
            }
            if (alink != null && alink.length() > 0) {
                priValue.append("alink=\"");
                priValue.append(alink);
                priValue.append("\" ");
            }
            if (bizApp != null && bizApp.length() > 0) {
                priValue.append("bizApp=\"");
                priValue.append(bizApp);
                priValue.append("\" ");
            }
            if (bizAppName != null && bizAppName.length() > 0) {
                priValue.append("bizAppName=\"");
                priValue.append(bizAppName);
                priValue.append("\" ");
            }

            // All separators are stored under the name "-".
            if ("separator".equals(type))
               name = "-";

            Resource res = null;
            Query query = em.createQuery(
                    "from Resource r where r.name = :name and r.group.id = :groupId and r.resourceType.id = :resTypeId");
            query.setParameter("name", name);
            query.setParameter("groupId", parent.getId());
            query.setParameter("resTypeId", 2L);
            List list = query.getResultList();
            // When a matching resource exists it is left unchanged, including its note and
            // privateValue, and is only linked to services below.
            if (list.size() == 0) {
                res = new Resource();
                res.setName(name);
                res.setNote(new Integer(order).toString());
                res.setResourceType(Reserved.getMenuResourceType(em));
                res.setPrivateValue(priValue.toString());

                resService.createResource(res, parent.getId());
            } else {
                res = (Resource) list.get(0);
            }

            addMenuToService(res, svrNames, em);
        } else {
            //添加菜单组
            Group group = parent.findFromName(menuEl.attributeValue("label"));
            if (group == null) {
                group = new Group();
                group.setName(menuEl.attributeValue("label"));
                group.setNote(new Integer(order).toString());
                group.setMemberType(3);
                group = groupService.createGroup(parent.getId(), group);
            }

            addMenuGroupToService(group, svrNames, em);

            // Order restarts at 0 for each group's children, so notes give positions among
            // siblings.
            order = 0;
            Iterator iter = submenus.iterator();
            while (iter.hasNext()) {
                importMenuGroup(group, (Element) iter.next(), order, em, groupService, resService, svrNames);
                order++;
            }
        }
    }
    /**
     * Top-level group elements are imported under the operations parent with no inherited service
     * list. An element without groups returns at once.
     */
    private void importOperation(Group parent, Element operations, EntityManager em)
            throws Exception {
        List groups = operations.selectNodes("group");
        if (groups == null || groups.size() == 0) return;

        ResourceService resService = new ResourceService();
        Iterator iter = groups.iterator();
        while (iter.hasNext())
            importOperationGroup(parent, (Element) iter.next(), em, groupService, resService, null);
    }
    /**
     * The group is matched by name or created with member type 4. Existing operation resources
     * (type id 3) in it are indexed by name, and each operation element is created or has its note
     * updated and merged. An operation's own "services" attribute applies only to that operation;
     * nested groups inherit the group-level list.
     */
    private void importOperationGroup(Group parent, Element groupEl, EntityManager em,
                                      GroupService groupService,
                                      ResourceService resService, String[] svrNames)
            throws Exception {
        Group group = parent.findFromName(groupEl.attributeValue("name"));
        if (group == null) {
            group = new Group();
            group.setName(groupEl.attributeValue("name"));
            group.setNote(groupEl.attributeValue("note"));
            group.setMemberType(4);
            group = groupService.createGroup(parent.getId(), group);
        }

        String services = groupEl.attributeValue("services");
        if (services != null && services.length() > 0) svrNames = services.split(",");

        Query query = em.createQuery(
                "from Resource r where r.group.id = :groupId and r.resourceType.id = :resTypeId");
        query.setParameter("groupId", group.getId());
        query.setParameter("resTypeId", 3L);
        Resource res = null;
        List list = query.getResultList();
        Map<String, Resource> opMap = new HashMap<String, Resource>();
        Iterator iter = list.iterator();
        while(iter.hasNext()) {
            res = (Resource) iter.next();
            opMap.put(res.getName(), res);
        }
        List opList = groupEl.selectNodes("operation");
        Iterator iter1 = opList.iterator();
        while (iter1.hasNext()) {
            Element opEl = (Element) iter1.next();
            String[] opSvrNames = svrNames;
            services = opEl.attributeValue("services");
            if (services != null && services.length() > 0) opSvrNames = services.split(",");

            //必须组内名称唯一
            res = opMap.get(opEl.attributeValue("name"));
            if (res == null) {
                res = new Resource();
                res.setName(opEl.attributeValue("name"));
                res.setNote(opEl.attributeValue("note"));
                res.setResourceType(Reserved.getOperationResourceType(em));

                resService.createResource(res, group.getId());
            } else {
                res.setNote(opEl.attributeValue("note"));
                em.merge(res);
            }
            addOperationToService(res, opSvrNames, em);
        }

        List groupList = groupEl.selectNodes("group");
        Iterator iter2 = groupList.iterator();
        while (iter2.hasNext())
            importOperationGroup(group, (Element) iter2.next(), em, groupService, resService, svrNames);
    }

	/**
	 * Each type element is imported under the dictionary parent; a shared DictionaryService
	 * creates the values.
	 */
	private void importDictionary(Group parent, Element dictionarys, EntityManager em)
            throws Exception {
        List types = dictionarys.selectNodes("type");
		DictionaryService dictService = new DictionaryService();
        Iterator iter = types.iterator();
        while (iter.hasNext())
            importDictionaryType(parent, (Element) iter.next(), em, groupService, dictService);
    }

    /**
     * Each type becomes a group with member type 5, and each entry a child group whose
     * privateValue records the value type and optional default. For example, type Number with
     * default 0 gives "type=Number", then VALUE_SEPARATE, then "default=0". A missing type is
     * treated as String. An existing entry group keeps its stored privateValue, but its values are
     * still imported using the type from the XML.
     */
    private void importDictionaryType(Group parent, Element groupEl, EntityManager em,
                                      GroupService groupService,
                                      DictionaryService dictService)
            throws Exception {
        Group group = parent.findFromName(groupEl.attributeValue("name"));
        if (group == null) {
            group = new Group();
            group.setName(groupEl.attributeValue("name"));
            group.setNote(groupEl.attributeValue("note"));
            group.setMemberType(5);
            group = groupService.createGroup(parent.getId(), group);
        }

        List dicts = groupEl.selectNodes("entry");
        Iterator iter = dicts.iterator();
        while (iter.hasNext()) {
            Element dictEl = (Element) iter.next();
            String type = dictEl.attributeValue("type");
            String dft = dictEl.attributeValue("default");
            StringBuilder sb = new StringBuilder();
            sb.append("type=");
            if (type == null || type.length() == 0) type = "String";
            sb.append(type);
            if (dft != null && dft.length() > 0) {
                sb.append(DictionaryService.VALUE_SEPARATE);
                sb.append("default=");
                sb.append(dft);
            }
            Group dict = group.findFromName(dictEl.attributeValue("name"));
            if(dict == null) {
                dict = new Group();
                dict.setName(dictEl.attributeValue("name"));
                dict.setNote(dictEl.attributeValue("note"));
                dict.setPrivateValue(sb.toString());

                dict = groupService.createGroup(group.getId(), dict);
            }
            importDictionaryValue(dict, dictEl, type, em, dictService);
        }
    }

    /**
     * Existing values of the entry are indexed by label, and each value element either updates the
     * match or creates a new row. A later row with the same label replaces an earlier one in the
     * index.
     */
    private void importDictionaryValue(Group group, Element dictEl, String type, EntityManager em,
                                       DictionaryService dictService)
            throws Exception {
        List items = dictEl.selectNodes("value");
        Query query = em.createQuery(
                "from Dictionary d where d.dictionaryType.id = :groupId");
        query.setParameter("groupId", group.getId());
        List list = query.getResultList();
        Dictionary dict = null;

        Map<String, Dictionary> dictMap = new HashMap<String, Dictionary> ();
        Iterator iter = list.iterator();
        while(iter.hasNext()) {
            dict = (Dictionary) iter.next();
            dictMap.put(dict.getLabel(), dict);
        }


        Iterator iter1 = items.iterator();
        while (iter1.hasNext()) {
        	Element itemEl = (Element) iter1.next();
			String enable = itemEl.attributeValue("enable");
			dict = dictMap.get(itemEl.attributeValue("label"));
			if(dict == null) {
				dict = new Dictionary();
				dict.setLabel(itemEl.attributeValue("label"));
				// For Number entries the value must parse as a long; otherwise the text is stored
				// as is. A non-numeric value or a missing order attribute throws and rolls back
				// the import.
				if (type.equals("Number"))
				    dict.setNumberValue(Long.parseLong(itemEl.attributeValue("value")));
				else
				    dict.setStringValue(itemEl.attributeValue("value"));

				// Only the exact text "true" enables a value; a missing attribute or any other
				// text disables it.
				if (enable != null && enable.equals("true"))
					dict.setEnable(true);
				else
					dict.setEnable(false);
				dict.setOrderNo(Long.parseLong(itemEl.attributeValue("order")));

				dictService.createDictionaryValue(group.getId(), dict);
			}else {
				if (type.equals("Number"))
					dict.setNumberValue(Long.parseLong(itemEl.attributeValue("value")));
				else
					dict.setStringValue(itemEl.attributeValue("value"));

				if (enable != null && enable.equals("true"))
					dict.setEnable(true);
				else
					dict.setEnable(false);
				dict.setOrderNo(Long.parseLong(itemEl.attributeValue("order")));

				em.merge(dict);
			}
        }
    }

    /**
     * First pass: every definition is imported with no group, and its parse file is generated.
     * Second pass: a definition is moved under the WorkflowRoot of the application owning its
     * form's entity, when that root can be found. The second pass reads the same elements, so each
     * workflow element is put back after import.
     */
    private void importWorkflowDefinitions(Element wfDefinitions, EntityManager em)
            throws Exception {
        List list = wfDefinitions.selectNodes("definition");

        WorkflowDefinitionService service = new WorkflowDefinitionService();

        //导入所有流程到根节点下，不指定所属Group
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            Element defEl = (Element) iter.next();
            Element wfEl = (Element) defEl.selectSingleNode("workflow");
            if (wfEl != null) {
                Document doc = DocumentFactory.getInstance().createDocument();
                // setRootElement needs an element without a parent, so the workflow is detached
                // and later re-added at the end of defEl.
                defEl.remove(wfEl);
                doc.setRootElement(wfEl);
                long workflowDefId = service.importDefinition(null, doc, em);
                //生成解析xml文件
                service.exportDefinitionWithId(workflowDefId);
                defEl.add(wfEl);
            }
        }

        //找出流程模板关联实体所在应用的Group结构，调整流程所属Group
        Iterator iter1 = list.iterator();
        while(iter1.hasNext()) {
            Element defEl = (Element) iter1.next();
            Element wfEl = (Element)defEl.selectSingleNode("workflow/definition");
            if (wfEl != null) {
                Element workForm = (Element)wfEl.selectSingleNode("workForm");
                if(workForm != null) {

                    // The workForm text is itself an XML document, and the entity name is taken
                    // from its root's Entity child.
                    Document doc = xreader.read(new StringReader(workForm.getText()));
                    Element entityXml = (Element)doc.getRootElement().selectSingleNode("Entity");


                    //实体所在应用的WorkflowRoot
                    Group workflowRoot = getEntityWorkflowGroup(entityXml.attributeValue("name"), em);
                    if(workflowRoot == null) continue;

                    //流程定义，判断在不在原来的根节点下，如果在，则修改group为该实体所在应用的WorkflowRoot
                    ProcessDefinition def = service.findProcessDefinitionWithUID(wfEl.attributeValue("uid"), em);
                    if(def == null) continue;

                    Group defGroup = def.getGroup();
                    Group parentG = defGroup;
                    while(parentG != null) {
                        // A definition is moved only when group 18 appears in its group's ancestor
                        // chain, including the group itself. Definitions already placed elsewhere
                        // keep their group.
                        if(parentG.getId() == 18L) {
                            def.setGroup(workflowRoot);
                            break;
                        }
                        parentG = parentG.getParent();
                    }
                }
            }
        }

    }

    /**
     * Finds a group carrying the entity's name, climbs to its nearest ancestor named EntityRoot,
     * and returns that application's WorkflowRoot, creating it when absent. Returns null when no
     * such group exists or it has no EntityRoot ancestor.
     */
    private Group getEntityWorkflowGroup(String entityName, EntityManager em)
            throws Exception {
    	//实体分类
        Group entityGroup = getEntityGroup(em, entityName);
        Group entityRoot = null;

        if(entityGroup != null) {
            Group parentG = entityGroup.getParent();
            while(parentG != null) {
                //entityRoot结点类型的group
                if("EntityRoot".equals(parentG.getName())) {
                    entityRoot = parentG;
                    break;
                }
                parentG = parentG.getParent();
            }
        }

        if(entityRoot != null) {
            Group appGroup = entityRoot.getParent();
            //workflowRoot下
            Group workflowRoot = appGroup.findFromName("WorkflowRoot");
            if(workflowRoot == null) {
                Group group = new Group();
                group.setName("WorkflowRoot");
                group.setNote("工作流程");
                group.setPrivateValue("<WorkflowRoot label=\"工作流程\" isBranch=\"true\"/>");

                workflowRoot = groupService.createGroup(appGroup.getId(), group);
                return workflowRoot;
            }else {
                return workflowRoot;
            }
        }else {
            return null;
        }
    }

    /**
     * Searches every group by name, so the first matching row is used whatever kind of node it is.
     */
    private Group getEntityGroup(EntityManager em, String entityName) {
        Query query = em.createQuery("from Group g where g.name = :name");
        query.setParameter("name", entityName);
        List list = query.getResultList();
        if(list.size() == 0)
            return null;
        return  (Group)list.get(0);
    }

    /**
     * Each listed name is trimmed and looked up in mapItem, so "CRM.Basic, CRM.Pro" links two
     * items. Unknown names are ignored, and a null list adds nothing. A new detail row links the
     * menu to the item and its service.
     */
    private void addMenuToService(Resource menu, String[] names, EntityManager em)
            throws Exception {
        for (int i = 0; names != null && i < names.length; i++) {
            BusinessServiceItem item = mapItem.get(names[i].trim());
            if (item != null) {
                SoftwareServiceDetail detail = new SoftwareServiceDetail();
                detail.setMenu(menu);
                detail.setService(item.getService());
                detail.setServiceItem(item);
                em.persist(detail);
            }
        }
    }

    /**
     * Same lookup as addMenuToService, but the detail row refers to an operation resource.
     */
    private void addOperationToService(Resource operation, String[] names, EntityManager em)
            throws Exception {
        for (int i = 0; names != null && i < names.length; i++) {
            BusinessServiceItem item = mapItem.get(names[i].trim());
            if (item != null) {
                SoftwareServiceDetail detail = new SoftwareServiceDetail();
                detail.setOperation(operation);
                detail.setService(item.getService());
                detail.setServiceItem(item);
                em.persist(detail);
            }
        }
    }

    /**
     * Same lookup, storing both the menu group and the group's own resource in the detail row.
     */
    private void addMenuGroupToService(Group group, String[] names, EntityManager em)
            throws Exception {
        for (int i = 0; names != null && i < names.length; i++) {
            BusinessServiceItem item = mapItem.get(names[i].trim());
            if (item != null) {
                SoftwareServiceDetail detail = new SoftwareServiceDetail();
                detail.setMenuGroup(group);
                detail.setMenuGroupResource(group.getResource());
                detail.setService(item.getService());
                detail.setServiceItem(item);
                em.persist(detail);
            }
        }
    }

    /**
     * Resolves a slash path under parent, creating any missing level with the given member type,
     * and returns the deepest group. For example, "A/B" under P finds or creates P/A, then P/A/B.
     */
    private Group findGroup(Group parent, String path, int memberType)
            throws Exception {
        Group group = parent;
        String[] names = path.split("/");
        for (int i = 0; i < names.length; i++) {
            group = parent.findFromName(names[i]);
            if (group == null) {
                group = new Group();
                group.setName(names[i]);
                group.setMemberType(memberType);
                group = groupService.createGroup(parent.getId(), group);
            }
            parent = group;
        }
        return group;
    }

    /**
     * Three phases: import every application, then link subprocess tasks, then regenerate parse
     * files. Linking waits until all applications are in, because a task may refer to a start task
     * or definition imported later in the loop. Only nodes under WorkflowRoot/workflow are
     * examined; definitions inside WorkflowGroup elements are not relinked here.
     */
    private void importApplications(Group wsGroup, Element appsEl) throws Exception {
        List appList = appsEl.selectNodes("Application");

        //建立Workspace项、Root项，并导入工作流程
        WorkflowDefinitionService service = new WorkflowDefinitionService();
        Iterator iter = appList.iterator();
        while (iter.hasNext()) {
            Element appEl = (Element)iter.next();
            importApplication(wsGroup, appEl, service);
        }

        //关联互引用的节点(subprocess & starttask)
        SessionContext ctx = null;
        try {
            ctx = EntityManagerUtil.currentContext();
            EntityManager em = ctx.getEntityManager();

            Iterator iter1 = appList.iterator();
            while(iter1.hasNext()) {
                Element appEl = (Element) iter1.next();
                List nodes = appEl.selectNodes("WorkflowRoot/workflow/node");
                if (nodes.isEmpty()) continue;

                Iterator _iter = nodes.iterator();
                while (_iter .hasNext()) {
                    Element nodeEl = (Element)_iter.next();
                    String task_type = nodeEl.attributeValue("task_type");
                    if ("SubProcessTask".equals(task_type)) {
                        Element startTaskEl = (Element) nodeEl.selectSingleNode("startTask");
                        Element subprocessEl = (Element) nodeEl.selectSingleNode("subprocess");

                        Node temp = service.findNodeWithUID(nodeEl.attributeValue("uid"), em);
                        // instanceof also screens out a null lookup result, so an unknown uid is
                        // skipped.
                        if (temp instanceof SubProcessTask) {
                            SubProcessTask subProcessTask = (SubProcessTask) temp;
                            temp = service.findNodeWithUID(startTaskEl.attributeValue("uid"), em);
                            if (temp instanceof StartTask)
                                subProcessTask.setStartTask((StartTask) temp);

                            // The subprocess is set from the processUid lookup even when that
                            // lookup finds nothing.
                            subProcessTask.setSubprocess(service.findProcessDefinitionWithUID(subprocessEl.attributeValue("processUid"), em));
                        }
                    }
                }
            }
        } catch (Exception e) {
        	logger.error(e.getMessage(), e);
            throw e;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }

        //生成解析XML文件
        Iterator<Long> iter1 = workflowDefList.iterator();
        while(iter1.hasNext()) {
            service.exportDefinitionWithId(iter1.next());
        }
    }

    /**
     * Renders attributes as name="value" with escaped values, and wraps them in a self-closing tag
     * when includeNode is true. For Menu with uid A and label x&y, false gives uid="A"
     * label="x&amp;y" , and true gives <Menu uid="A" label="x&amp;y"  />. The attribute-only form
     * is what putMenuMap and putMenuGroupMap wrap in <menuitem ... /> to read it back.
     */
    private String getElementString(Element el, boolean includeNode) {
        StringBuilder sb = new StringBuilder();
        if(includeNode) sb.append("<").append(el.getName()).append(" ");
        Attribute attr;
        Iterator iter = el.attributeIterator();
        while (iter.hasNext()) {
            attr = (Attribute) iter.next();
            sb.append(attr.getName()).append("=\"").append(escapeAttribute(attr.getValue())).append("\" ");
        }
        if(includeNode) sb.append(" />");
        return sb.toString();
    }

    private String getElementString(Element el) {
        return getElementString(el, true);
    }

    /**
     * XML属性值转义，使保存的XML片段能再解析
     */
    private static String escapeAttribute(String value) {
        // The ampersand is replaced first so the entities added afterwards are not escaped twice.
        // For example, a"<b& becomes a&quot;&lt;b&amp;. A null value stays null.
        return value == null ? null : value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    /**
     * 按UTF-8读取XML文件，读完即关闭文件
     */
    private Document readXml(String file) throws Exception {
        // The try-with-resources closes the file even when parsing fails.
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            return xreader.read(in);
        }
    }

    /**
     * A new application gets a group holding its root attributes plus six root groups. An existing
     * one reuses its roots by name and only WorkflowRoot is created when absent. Entities, forms,
     * pages, reports, permissions, menus, workflows, diagrams and mobile files follow in that
     * order. The application id is queued for publishing last, so a failure leaves it out.
     */
    private void importApplication(Group wsGroup, Element appEl, WorkflowDefinitionService service)
            throws Exception {

        String appName = appEl.attributeValue("name");
        Group appGroup = wsGroup.findFromName(appName);
        Group entityRoot, uiRoot, reportRoot, permissionRoot, menuRoot, workflowRoot;
        if (appGroup == null) {
            appGroup = new Group();
            appGroup.setName(appName);
            // Only the application's attributes are stored, since getElementString ignores child
            // elements. An existing application keeps its earlier privateValue.
            appGroup.setPrivateValue(getElementString(appEl));
            appGroup = groupService.createGroup(wsGroup.getId(), appGroup);

            Group group = new Group();
            group.setName("EntityRoot");
            group.setNote("实体对象");
            group.setPrivateValue("<EntityRoot label=\"实体对象\" isBranch=\"true\"/>");
            entityRoot = groupService.createGroup(appGroup.getId(), group);

            group = new Group();
            group.setName("UIRoot");
            group.setNote("控制界面");
            group.setPrivateValue("<UIRoot label=\"控制界面\" isBranch=\"true\"/>");
            uiRoot = groupService.createGroup(appGroup.getId(), group);

            group = new Group();
            group.setName("ReportRoot");
            group.setNote("统计报表");
            group.setPrivateValue("<ReportRoot label=\"统计报表\" isBranch=\"true\"/>");
            reportRoot = groupService.createGroup(appGroup.getId(), group);

            group = new Group();
            group.setName("PermissionRoot");
            group.setNote("操作权限");
            group.setPrivateValue("<PermissionRoot label=\"操作权限\" isBranch=\"true\"/>");
            permissionRoot = groupService.createGroup(appGroup.getId(), group);

            group = new Group();
            group.setName("MenuRoot");
            group.setNote("管理菜单");
            group.setMemberType(3);
            group.setPrivateValue("<MenuRoot label=\"管理菜单\" isBranch=\"true\"/>");
            menuRoot = groupService.createGroup(appGroup.getId(), group);

            group = new Group();
            group.setName("WorkflowRoot");
            group.setNote("工作流程");
            group.setPrivateValue("<WorkflowRoot label=\"工作流程\" isBranch=\"true\"/>");
            workflowRoot = groupService.createGroup(appGroup.getId(), group);
        } else {
            entityRoot = appGroup.findFromName("EntityRoot");
            uiRoot = appGroup.findFromName("UIRoot");
            reportRoot = appGroup.findFromName("ReportRoot");
            permissionRoot = appGroup.findFromName("PermissionRoot");
            menuRoot = appGroup.findFromName("MenuRoot");
            workflowRoot = appGroup.findFromName("WorkflowRoot");

            // 缺少WorkflowRoot根节点时补建
            if(workflowRoot == null) {
                Group group = new Group();
                group.setName("WorkflowRoot");
                group.setNote("工作流程");
                group.setPrivateValue("<WorkflowRoot label=\"工作流程\" isBranch=\"true\"/>");
                workflowRoot = groupService.createGroup(appGroup.getId(), group);
            }
        }

        // One map serves all four item kinds, keyed by uid. Each putItemMap call adds entries
        // without clearing earlier ones.
        Map<String, Group> itemMap = new HashMap<String, Group>();

        //Entity
        putItemMap(entityRoot, "Entity", itemMap);
        // Export writes items flat with a path attribute, so only direct children are read, and
        // importEntity and importAppItem rebuild the folders from that path.
        List list = appEl.selectNodes("EntityRoot/Entity");
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            Element el = (Element) iter.next();
            importEntity(entityRoot, el, itemMap);
        }

        //FreeForm
        putItemMap(uiRoot, "FreeForm", itemMap);
        list = appEl.selectNodes("UIRoot/FreeForm");
        Iterator iter1 = list.iterator();
        while (iter1.hasNext()) {
            Element el = (Element) iter1.next();
            importAppItem(uiRoot, "UIGroup", "FreeForm", el, itemMap);
        }

        //QueryPage
        putItemMap(uiRoot, "QueryPage", itemMap);
        list = appEl.selectNodes("UIRoot/QueryPage");
        Iterator iter2 = list.iterator();
        while(iter2.hasNext()) {
            Element el = (Element) iter2.next();
            importAppItem(uiRoot, "UIGroup", "QueryPage", el, itemMap);
        }

        //Report
        putItemMap(reportRoot, "Report", itemMap);
        list = appEl.selectNodes("ReportRoot/Report");
        Iterator iter3 = list.iterator();
        while(iter3.hasNext()) {
            Element el = (Element) iter3.next();
            importAppItem(reportRoot, "ReportGroup", "Report", el, itemMap);
        }

        //Permission
        Element el = (Element) appEl.selectSingleNode("PermissionRoot");
        // Export always writes PermissionRoot and MenuRoot, and both calls expect the element to
        // be present.
        importPermissionGroup(permissionRoot, el);

        //Menu
        el = (Element) appEl.selectSingleNode("MenuRoot");
        importAppMenu(menuRoot, el);

        //WORKFLOW
        el = (Element)appEl.selectSingleNode("WorkflowRoot");
        // Grouped workflows are imported first and then those directly under WorkflowRoot. Both
        // land in workflowRoot itself.
        if(el != null) {
        	importAppWorkflowGroup(workflowRoot, el, service);
			importAppWorkflow(workflowRoot, el, service);
        }

        el = appEl.element("DiagramRoot");
        if(el != null) importDiagram(entityRoot, el);

        el = (Element)appEl.selectSingleNode("MobileRoot");
        if(el != null) importMobile(appEl.attributeValue("uid"), el);

        publishApps.add(appGroup.getId());
    }

    /**
     * Imports each WorkflowGroup's workflows straight into the given group. The folder structure
     * and path attribute written by export are not recreated.
     */
    private void importAppWorkflowGroup(Group group, Element wfDefinitions, WorkflowDefinitionService service)
    	throws Exception {
    	List groupList = wfDefinitions.selectNodes("WorkflowGroup");
    	Iterator giter = groupList.iterator();
    	while(giter.hasNext()){
    		Element el = (Element)giter.next();
    		importAppWorkflow(group, el, service);
    	}
    }

    /**
     * Each workflow is detached into its own document, imported into group through em, and
     * recorded for later parse-file generation. The list of matches is taken before the loop, so
     * putting the element back at the end of its parent does not make the loop visit it again.
     */
    private void importAppWorkflow(Group group, Element wfDefinitions, WorkflowDefinitionService service)
        throws Exception {
        List list = wfDefinitions.selectNodes("workflow");
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            Element wfEl = (Element) iter.next();
            if (wfEl != null) {
                Document doc = DocumentFactory.getInstance().createDocument();
                wfDefinitions.remove(wfEl);
                doc.setRootElement(wfEl);
                long workflowDefId = service.importDefinition(group, doc, em);
                workflowDefList.add(workflowDefId);
                wfDefinitions.add(wfEl);
            }
        }
    }

    /**
     * Indexes the current menu groups and menus under menuRoot by uid. Each imported element
     * removes its uid from these maps, so whatever remains was not in the file. With
     * removeOldObject, leftover menus are deleted before leftover groups.
     */
    private void importAppMenu(Group menuRoot, Element rootEl) throws Exception {
        Map<String, Group> groupMap = new HashMap<String, Group>();
        putMenuGroupMap(menuRoot, groupMap);

        Map<String, Resource> menuMap = new HashMap<String, Resource>();
        putMenuMap(menuRoot, menuMap);

        List groupList = rootEl.selectNodes("MenuGroup");
        Iterator iter = groupList.iterator();
        while(iter.hasNext()) {
            Element groupEl = (Element) iter.next();
            importMenuGroup(menuRoot, groupEl, groupMap, menuMap);
        }
        if(removeOldObject) {
            Iterator<Resource> iter1 = menuMap.values().iterator();
            while(iter1.hasNext()) {
                Resource res =  iter1.next();
                try{
                    resourceService.removeResource(res.getId());
                    em.flush();
                }catch(Exception ex) {
                	logger.error(ex.getMessage(), ex);
                }
            }

            Iterator<Group> iter2 = groupMap.values().iterator();
            while(iter2.hasNext()) {
                Group group =  iter2.next();
                try{
                    groupService.removeGroupTree(group.getId());
                    em.flush();
				}catch(Exception ex) {
				    logger.error(ex.getMessage(), ex);
				}
			}
		}
    }

    /**
     * The group is matched by uid in groupMap and updated, or created under parent. Menus without
     * a usable uid are matched by name, group and type id 2. Other menus are matched by uid from
     * anywhere in the old tree, and moved into this group when their current group differs.
     * Matched uids leave the maps so the cleanup in importAppMenu keeps them.
     */
    private void importMenuGroup(Group parent, Element groupEl,
                                 Map<String, Group> groupMap, Map<String, Resource> menuMap)
            throws Exception {

        String groupUid = groupEl.attributeValue("uid");
        Group group = groupMap.get(groupUid);
        if (group == null) {
            group = new Group();
            group.setName(groupEl.attributeValue("name"));
            group.setNote(groupEl.attributeValue("note"));
            group.setPrivateValue(getElementString(groupEl, false));
            group = groupService.createGroup(parent.getId(), group);
        } else {
            group.setName(groupEl.attributeValue("name"));
            group.setNote(groupEl.attributeValue("note"));
            group.setPrivateValue(getElementString(groupEl, false));
            groupService.modifyGroup(group);
        }

        List menuList = groupEl.selectNodes("Menu");
        Iterator menuIter = menuList.iterator();
        while (menuIter.hasNext()) {
            Element menuEl = (Element) menuIter.next();

            String menuUid = menuEl.attributeValue("uid");
            // A missing, blank or literal "null" uid counts as no uid. Such menus never enter
            // menuMap, so the cleanup never deletes them, and they get no page file.
            if (menuUid == null || menuUid.trim().length() == 0 || "null".equals(menuUid)) {
                Query query = em.createQuery("from Resource r where r.name = :name and r.group.id = :groupId and r.resourceType.id = :resTypeId");
                query.setParameter("name", menuEl.attributeValue("name"));
                query.setParameter("groupId", group.getId());
                query.setParameter("resTypeId", 2L);
                List list = query.getResultList();
                if(list.isEmpty()) {
                    Resource res = new Resource();
                    res.setName(menuEl.attributeValue("name"));
                    res.setNote(menuEl.attributeValue("note"));
                    res.setResourceTypeId(2L);
                    res.setPrivateValue(getElementString(menuEl, false));
                    res = resourceService.createResource(res, group.getId());
                }else {
                    Resource res = (Resource) list.get(0);
                    res.setName(menuEl.attributeValue("name"));
                    res.setNote(menuEl.attributeValue("note"));
                    res.setPrivateValue(getElementString(menuEl, false));
                    resourceService.modifyResource(res);

                    if(res.getGroup().getId() != group.getId()) {
                        resourceService.changeGroup(res.getId(), group.getId());
                    }

                }
            }else {
                Resource res = menuMap.get(menuUid);
                if (res == null) {
                    res = new Resource();
                    res.setName(menuEl.attributeValue("name"));
                    res.setNote(menuEl.attributeValue("note"));
                    res.setResourceTypeId(2L);
                    res.setPrivateValue(getElementString(menuEl, false));
                    res = resourceService.createResource(res, group.getId());
                } else {
                    res.setName(menuEl.attributeValue("name"));
                    res.setNote(menuEl.attributeValue("note"));
                    res.setPrivateValue(getElementString(menuEl, false));
                    resourceService.modifyResource(res);

                    if(res.getGroup().getId() != group.getId()) {
                        resourceService.changeGroup(res.getId(), group.getId());
                    }
                }

                menuMap.remove(menuUid);

                if (menuEl.elements().size() > 0) {
                    Element pageEl = menuEl.elements().get(0);
                    // The menu's first child element is the page that exportMenuGroup attached,
                    // saved back under the same uid.
                    saveFile(WorkshopService.getPageFile(menuUid), pageEl.asXML());
                }
            }
        } //end menu

        List groupList = groupEl.selectNodes("MenuGroup");
        Iterator iter = groupList.iterator();
        while(iter.hasNext()) {
            groupEl = (Element) iter.next();
            importMenuGroup(group, groupEl, groupMap, menuMap);
        }

        // Removed only after the children are handled, marking this group as present in the file.
        groupMap.remove(groupUid);
    }
    /**
     * Descendants are indexed before their parent, at any depth below the given group but not the
     * group itself. Groups whose uid is missing, blank or "null" are skipped.
     */
    private void putMenuGroupMap(Group group, Map<String, Group> groupMap)
            throws Exception {
        Iterator<Group> iter = group.getChildren().iterator();
        while (iter.hasNext()) {
            Group chGroup = iter.next();
            putMenuGroupMap(chGroup, groupMap);
            Document doc = xreader.read(new StringReader("<menuitem " + chGroup.getPrivateValue() + " />"));
            Element el = doc.getRootElement();
            String uid = el.attributeValue("uid");
            if(uid == null || uid.trim().length() == 0 || "null".equals(uid)) continue;
            groupMap.put(uid, chGroup);
        }
    }
    /**
     * Collects menu resources of this group and all descendants, one query per group, keyed by the
     * uid in their wrapped attribute text.
     */
    private void putMenuMap(Group group, Map<String, Resource> menuMap) throws Exception {
        Iterator<Group> iter = group.getChildren().iterator();
        while (iter.hasNext()) {
            Group chGroup = iter.next();
            putMenuMap(chGroup, menuMap);
        }

        Query query = em.createQuery("from Resource r where r.group.id = :groupId");
        query.setParameter("groupId", group.getId());
        List list = query.getResultList();
        Iterator iter1 = list.iterator();
        while (iter1.hasNext()) {
            Resource res = (Resource)iter1.next();
            Document doc = xreader.read(new StringReader("<menuitem " + res.getPrivateValue() + " />"));
            Element el = doc.getRootElement();
            String uid = el.attributeValue("uid");
            if(uid == null || uid.trim().length() == 0 || "null".equals(uid)) continue;
            menuMap.put(uid, res);
        }
    }
    /**
     * Within one permission group, Permission elements are matched by uid against its resources
     * and created with type id 4 or updated. PermissionGroup elements are matched only among
     * direct child groups and then recursed into. With removeOldObject, unmatched resources are
     * deleted, and unmatched child groups are deleted with their subtrees.
     */
    private void importPermissionGroup(Group group, Element groupEl) throws Exception {
        Group child;
        Map<String, Group> itemMap = new HashMap<String, Group>();
        Map<String, Resource> resourceMap = new HashMap<String, Resource>();
        putResourceMap(group, resourceMap);
        List list = groupEl.selectNodes("Permission");
        Iterator iter = list.iterator();
        while(iter.hasNext()) {
            Element el = (Element) iter.next();
            String uid = el.attributeValue("uid");
            Resource res = resourceMap.get(uid);
            if(res == null) {
                res = new Resource();
                res.setName(el.attributeValue("name"));
                // The stored value is a full element, for example <Permission uid="P1" name="edit"
                // />, and putResourceMap parses it back for the uid.
                res.setPrivateValue(getElementString(el));
                res.setResourceTypeId(4L);
                resourceService.createResource(res, group.getId());
            }else {
                res.setName(el.attributeValue("name"));
                res.setPrivateValue(getElementString(el));
                resourceService.modifyResource(res);
                resourceMap.remove(uid);
            }
        }
        if(removeOldObject) {
            Iterator<Resource> iter1 = resourceMap.values().iterator();
            while(iter1.hasNext()) {
                Resource res =  iter1.next();
                try{
                    resourceService.removeResource(res.getId());
                    em.flush();
                }catch(Exception ex) {
                	logger.error(ex.getMessage(), ex);
                }
            }
        }

        itemMap.clear();
        putItemMap(group, "PermissionGroup", itemMap, false);
        list = groupEl.selectNodes("PermissionGroup");
        Iterator iter1 = list.iterator();
        while(iter1.hasNext()) {
            Element el = (Element) iter1.next();
            String uid = el.attributeValue("uid");
            child = itemMap.get(uid);
            if(child == null) {
                child = new Group();
                child.setName(el.attributeValue("name"));
                child.setPrivateValue(getElementString(el));
                child = groupService.createGroup(group.getId(), child);
            }else {
                child.setName(el.attributeValue("name"));
                child.setPrivateValue(getElementString(el));
                groupService.modifyGroup(child);
                itemMap.remove(uid);
            }
            importPermissionGroup(child, el);
        }

        if(removeOldObject) {
            Iterator<Group> iter2 = itemMap.values().iterator();
            while(iter2.hasNext()) {
                Group child1 =  iter2.next();
                try{
                    groupService.removeGroupTree(child1.getId());
                    em.flush();
                }catch(Exception ex) {
                	logger.error(ex.getMessage(), ex);

                }
            }
        }
    }
    /**
     * Unlike the menu maps, privateValue here must be a complete element. A resource without a uid
     * goes under the null key, and later ones overwrite it.
     */
    private void putResourceMap(Group group, Map<String, Resource> itemMap)
            throws Exception {
        Query query = em.createQuery("from Resource r where r.group.id = :groupId");
        query.setParameter("groupId", group.getId());
        List list = query.getResultList();
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            Resource res = (Resource)iter.next();
            Document doc = xreader.read(new StringReader(res.getPrivateValue()));
            Element el = doc.getRootElement();
            itemMap.put(el.attributeValue("uid"), res);
        }
    }

    /**
     * Direct children whose fragment root is named itemName are keyed by uid. Others are searched
     * recursively when includeSub is true, but a matching node's own children are not. Example:
     * EntityRoot, then folder Sales, then Entity E1 puts E1 to that entity's group.
     */
    private void putItemMap(Group group, String itemName, Map<String, Group>itemMap,
                            boolean includeSub)
            throws Exception {
        Iterator<Group> iter = group.getChildren().iterator();
        while (iter.hasNext()) {
            Group chGroup = iter.next();
            Document doc = xreader.read(new StringReader(chGroup.getPrivateValue()));
            Element el = doc.getRootElement();
            if(el.getName().equals(itemName))
                itemMap.put(el.attributeValue("uid"), chGroup);
            else
                if(includeSub) putItemMap(chGroup, itemName, itemMap);
        }
    }
    /**
     * Searches the whole subtree.
     */
    private void putItemMap(Group group, String itemName, Map<String, Group>itemMap)
            throws Exception {
        putItemMap(group, itemName, itemMap, true);
    }
    /**
     * With no uid, a random upper-case UUID is generated. For example, ("EntityGroup", "Sales",
     * null) gives <EntityGroup label="Sales" isBranch="true" uid="..." />, where the uid is the
     * new random value. Only the label is escaped.
     */
    private String getGroupXml(String nodeName, String label, String uid) {
        if(uid == null) uid = UUID.randomUUID().toString().toUpperCase();
        StringBuilder sb = new StringBuilder();
        sb.append("<").append(nodeName).append(" label=\"").append(escapeAttribute(label)).append("\" isBranch=\"true\"").
                append(" uid=\"").append(uid).append("\" />");
        return sb.toString();
    }
    /**
     * Parent directories are created first. The file is overwritten with a UTF-8 declaration,
     * CRLF, and the content; asXML output carries no declaration of its own.
     */
    private void saveFile(String filePath, String content) throws Exception {
        File file = new File(filePath);
        File dir = file.getParentFile();
        if(dir != null && !dir.exists()) dir.mkdirs();
        OutputStreamWriter outputWriter = null;
        try {
            // 以UTF-8编码写出
            outputWriter = new OutputStreamWriter(
                                   new FileOutputStream(filePath),"UTF-8");
            outputWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n");
            outputWriter.write(content);

            outputWriter.flush();
            outputWriter.close();
        } catch (Exception e) {
            throw e;
        } finally {
            if (outputWriter != null) {
                outputWriter.close();
            }
        }
    }

    /**
     * Strips dbcreated from the entity root and its direct property children, so the saved file
     * does not carry that attribute over. Deeper descendants are not touched.
     */
    private void validateEntity(Element entityEl) {
        Attribute attr = entityEl.attribute("dbcreated");
        if(attr != null) entityEl.remove(attr);
        List propList = entityEl.selectNodes("property");
        Iterator iter = propList.iterator();
        while(iter.hasNext()) {
            Element propEl = (Element) iter.next();
            attr = propEl.attribute("dbcreated");
            if(attr != null) propEl.remove(attr);
        }
    }

    /**
     * 导入 Entity
     * @param root
     * @param entityEl
     * @throws Exception
     */
    private void importEntity(Group root, Element entityEl, Map<String, Group> entityMap)
            throws Exception {
        // The entity is matched by uid among existing Entity nodes. A new one gets folders from
        // its path, a node from WorkshopService.createNode, and FormGroup, QueryGroup and
        // ReportGroup children. An existing one keeps its folder and subgroups, and only its name
        // and privateValue are saved. Forms, queries and reports are then matched by uid within
        // their subgroup, created or updated, and their files rewritten with the node id.
        Group entityGroup, formGroup, queryGroup, reportGroup ,group;
        String entityUID = entityEl.attributeValue("uid");

        entityGroup = entityMap.get(entityUID);
        if(entityGroup == null) {
            // For example, "/Sales/Orders" splits into "", "Sales" and "Orders"; blank segments
            // are skipped, and missing folders are created with EntityGroup fragments.
            String[] pathArray = entityEl.attributeValue("path").split("/");
            Group parent = root;
            for(int i = 0; i < pathArray.length; i++) {
                if(pathArray[i].trim().length() == 0) continue;
                Group group1 = parent.findFromName(pathArray[i]);
                if(group1 == null) {
                    group1 = new Group();
                    group1.setName(pathArray[i]);
                    group1.setPrivateValue(getGroupXml("EntityGroup", pathArray[i], null));
                    group1 = groupService.createGroup(parent.getId(), group1);
                }
                parent = group1;
            }

            group = new Group();
            group.setName(entityEl.attributeValue("name"));
            String privateValue = getGroupXml("Entity", entityEl.attributeValue("label"), entityUID);
            // 增加entity外部源表示
            boolean hasOutdb = "true".equals(entityEl.attributeValue("outdb"));
            // The outdb flags are added by re-parsing the generated fragment, giving for example
            // <Entity label="..." isBranch="true" uid="E1" outdb="true" outdb.name="..."/>.
            if(hasOutdb) {
                Element el = xreader.read(new StringReader(privateValue)).getRootElement();
                el.addAttribute("outdb", "true");
                el.addAttribute("outdb.name", entityEl.attributeValue("outdb.name"));
                privateValue = el.asXML();
            }
            group.setPrivateValue(privateValue);
            entityGroup = WorkshopService.createNode(1, parent.getId(), group);

            group = new Group();
            group.setName("FormGroup");
            group.setPrivateValue("<FormGroup label=\"实体表单\" isBranch=\"true\"/>");
            formGroup = groupService.createGroup(entityGroup.getId(), group);

            group = new Group();
            group.setName("QueryGroup");
            group.setPrivateValue("<QueryGroup label=\"实体查询\" isBranch=\"true\"/>");
            queryGroup = groupService.createGroup(entityGroup.getId(), group);

            group = new Group();
            group.setName("ReportGroup");
            group.setPrivateValue("<ReportGroup label=\"统计报表\" isBranch=\"true\"/>");
            reportGroup = groupService.createGroup(entityGroup.getId(), group);
        }else {
            group = em.getReference(Group.class, entityGroup.getId());
            group.setName(entityEl.attributeValue("name"));
            String privateValue = getGroupXml("Entity", entityEl.attributeValue("label"), entityUID);
            // 增加entity外部源表示
            boolean hasOutdb = "true".equals(entityEl.attributeValue("outdb"));
            if(hasOutdb) {
                Element el = xreader.read(new StringReader(privateValue)).getRootElement();
                el.addAttribute("outdb", "true");
                el.addAttribute("outdb.name", entityEl.attributeValue("outdb.name"));
                privateValue = el.asXML();
            }
            group.setPrivateValue(privateValue);
            entityGroup = WorkshopService.saveNode(1, group);

            formGroup = entityGroup.findFromName("FormGroup");
            queryGroup = entityGroup.findFromName("QueryGroup");
            reportGroup = entityGroup.findFromName("ReportGroup");
        }


        Element fileEl = (Element)entityEl.selectSingleNode("file/Entity");
        // nodeID ties the saved file to the database id of the node just created or saved.
        fileEl.addAttribute("nodeID", Long.valueOf(entityGroup.getId()).toString());

        validateEntity(fileEl);
        saveFile(WorkshopService.getEntityFile(entityUID), fileEl.asXML());

        fileEl = (Element)entityEl.selectSingleNode("ExtensionFile/EntityService");
		if (fileEl != null) {
		    saveFile(WorkshopService.getEntityExtFile(entityUID), fileEl.asXML());
	        // A failed publication of the service extension is ignored, and the import continues.
	        try {
                workshopService.publishServiceExtension(entityUID, entityEl.attributeValue("name"));
            } catch (Exception e) {
                // ignored
            }
		}

		StringBuilder sb = new StringBuilder();
        List list = entityEl.selectNodes("EntityForm");
        Map<String, Group> itemMap = new HashMap<String, Group>();
        putItemMap(formGroup, "EntityForm", itemMap);
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            Element el = (Element) iter.next();
            String uid = el.attributeValue("uid");
            group = itemMap.get(uid);
            if (group == null) {
                group = new Group();
                group.setName(el.attributeValue("name"));
                sb.setLength(0);
                // The form node records the owning entity's uid next to its label and its own uid.
                sb.append("<EntityForm").append(" entityUID=\"").
                   append(entityUID).append("\" ").
                        append(" label=\"").append(el.attributeValue("label")).
                        append("\" isBranch=\"true\"").
                        append(" uid=\"").append(uid).append("\" />");
                group.setPrivateValue(sb.toString());

                group = groupService.createGroup(formGroup.getId(), group);
            } else {
                group.setName(el.attributeValue("name"));
                sb.setLength(0);
                sb.append("<EntityForm").append(" entityUID=\"").
                   append(entityUID).append("\" ").
                        append(" label=\"").append(el.attributeValue("label")).
                        append("\" isBranch=\"true\"").
                        append(" uid=\"").append(uid).append("\" />");
                group.setPrivateValue(sb.toString());
                group = groupService.modifyGroup(group);
            }
            // The first child element is the form definition attached at export time, and it is
            // saved with its new nodeID.
            Element formEl = el.elements().get(0);
            formEl.addAttribute("nodeID", Long.valueOf(group.getId()).toString());
            saveFile(WorkshopService.getFormFile(uid), formEl.asXML());
        }

        list = entityEl.selectNodes("EntityQuery");
        putItemMap(queryGroup, "EntityQuery", itemMap);
        Iterator iter1 = list.iterator();
        while (iter1.hasNext()) {
            Element el = (Element) iter1.next();
            String uid = el.attributeValue("uid");
            group = itemMap.get(uid);
            if (group == null) {
                group = new Group();
                group.setName(el.attributeValue("name"));
                sb.setLength(0);
                sb.append("<EntityQuery").append(" entityUID=\"").
                   append(entityUID).append("\" ").
                        append(" label=\"").append(el.attributeValue("label")).append(
                        "\" isBranch=\"true\"").
                        append(" uid=\"").append(uid).append("\" />");
                group.setPrivateValue(sb.toString());

                group = groupService.createGroup(queryGroup.getId(), group);
            } else {
                group.setName(el.attributeValue("name"));
                sb.setLength(0);
                sb.append("<EntityQuery").append(" entityUID=\"").
                   append(entityUID).append("\" ").
                        append(" label=\"").append(el.attributeValue("label")).append(
                        "\" isBranch=\"true\"").
                        append(" uid=\"").append(uid).append("\" />");
                group.setPrivateValue(sb.toString());
                group = groupService.modifyGroup(group);
            }

            Element queryEl = el.elements().get(0);
            queryEl.addAttribute("nodeID", Long.valueOf(group.getId()).toString());

            saveFile(WorkshopService.getQueryFile(uid), queryEl.asXML());
        }

        //导入报表
        list = entityEl.selectNodes("Report");
        putItemMap(reportGroup, "Report", itemMap);
        Iterator iter2 = list.iterator();
        while(iter2.hasNext()) {
            Element el = (Element) iter2.next();
            String uid = el.attributeValue("uid");
            group = itemMap.get(uid);
            Element reportEl = el.elements().get(0);
            if(group == null) {
                group = new Group();
                group.setName(el.attributeValue("name"));
                sb.setLength(0);
                // The report node copies permission and permissionName from the report file's root
                // into its own fragment.
                sb.append("<Report").append(" permission=\"").append(reportEl.attributeValue("permission")).append("\" ")
                    .append(" permissionName=\"").append(reportEl.attributeValue("permissionName")).append("\" ")
                    .append(" label=\"").append(el.attributeValue("label"))
                    .append("\" isBranch=\"true\"")
                    .append(" uid=\"").append(uid).append("\" />");
                group.setPrivateValue(sb.toString());

                group = groupService.createGroup(reportGroup.getId(), group);
            }else {
                group.setName(el.attributeValue("name"));
                sb.setLength(0);
                sb.append("<Report").append(" permission=\"").append(reportEl.attributeValue("permission")).append("\" ")
                .append(" permissionName=\"").append(reportEl.attributeValue("permissionName")).append("\" ")
                .append(" label=\"").append(el.attributeValue("label"))
                .append("\" isBranch=\"true\"")
                .append(" uid=\"").append(uid).append("\" />");
                group.setPrivateValue(sb.toString());
                group = groupService.modifyGroup(group);
            }

            reportEl.addAttribute("nodeID", Long.valueOf(group.getId()).toString());
            saveFile(WorkshopService.getReportFile(uid), reportEl.asXML());
        }//end Report
    }

    /**
     * A uid match is updated in place and stays in its current folder. Without one, the path
     * folders are created with groupName fragments, and the item is looked up by name in the last
     * folder. A name match is then updated and takes the imported uid; otherwise a new node is
     * created. The side file is chosen by itemName, and other names save no file.
     */
    private void importAppItem(Group rootGroup, String groupName, String itemName,
                                    Element itemEl, Map<String, Group> itemMap)
            throws Exception {
        String uid = itemEl.attributeValue("uid");
        Group parent = rootGroup;
        Group group = itemMap.get(uid);

        if(group == null) {
            String[] pathArray = itemEl.attributeValue("path").split("/");
            for(int i = 0; i < pathArray.length; i++) {
                if(pathArray[i].trim().length() == 0) continue;
                group = parent.findFromName(pathArray[i]);
                if(group == null) {
                    group = new Group();
                    group.setName(pathArray[i]);
                    group.setPrivateValue(getGroupXml(groupName, pathArray[i], null));
                    group = groupService.createGroup(parent.getId(), group);
                }
                parent = group;
            }
            // A name match found here is updated below and takes the imported uid.
            group = parent.findFromName(itemEl.attributeValue("name"));
        }

        if(group == null) {
            group = new Group();
            group.setName(itemEl.attributeValue("name"));
            group.setPrivateValue(getGroupXml(itemName, itemEl.attributeValue("label"), uid));
            group = groupService.createGroup(parent.getId(), group);
        }else {
            group.setName(itemEl.attributeValue("name"));
            group.setPrivateValue(getGroupXml(itemName, itemEl.attributeValue("label"), uid));
            group = groupService.modifyGroup(group);
        }

        Element fileEl = itemEl.elements().get(0);
        fileEl.addAttribute("nodeID", Long.valueOf(group.getId()).toString());

        if(itemName.equals("FreeForm")) {
            saveFile(WorkshopService.getFormFile(uid), fileEl.asXML());
        }else if(itemName.equals("QueryPage")){
            saveFile(WorkshopService.getPageFile(uid), fileEl.asXML());
        }else if(itemName.equals("Report")){
            saveFile(WorkshopService.getReportFile(uid), fileEl.asXML());
        }
    }

    private void importDiagram(Group entityRoot, Element diagramEl)
            throws Exception {
        // Each diagram rebuilds its path folders under EntityRoot and is matched by name in the
        // last folder.
        List edList = diagramEl.elements("EntityDiagram");
        if(edList == null || edList.isEmpty()) return;
        Group parent, group;
        for(Object obj : edList) {
            Element edEl = (Element)obj;
            String[] pathArray = edEl.attributeValue("path").split("/");
            parent = entityRoot;
            for(int i = 0; i < pathArray.length; i++) {
                if(pathArray[i].trim().length() == 0) continue;
                group = parent.findFromName(pathArray[i]);
                if(group == null) {
                    group = new Group();
                    group.setName(pathArray[i]);
                    group.setPrivateValue(getGroupXml("EntityGroup", pathArray[i], null));
                    group = groupService.createGroup(parent.getId(), group);
                }
                parent = group;
            }
            group = parent.findFromName(edEl.attributeValue("name"));
            if(group == null) {
                group = new Group();
                group.setName(edEl.attributeValue("name"));
                group.setPrivateValue(getGroupXml("EntityDiagram", edEl.attributeValue("label"), edEl.attributeValue("uid")));
                group = groupService.createGroup(parent.getId(), group);
            }else {
                group.setName(edEl.attributeValue("name"));
                // An existing diagram takes the exported element's attributes, including its path,
                // as privateValue, while a new one gets a fresh getGroupXml fragment.
                group.setPrivateValue(getElementString(edEl));
                groupService.modifyGroup(group);
            }
            Element fedEl = (Element)edEl.selectSingleNode("file/EntityDiagram");
            if(fedEl == null) continue;	// 导出时图文件不存在
            saveFile(WorkshopService.getDiagramFile(edEl.attributeValue("uid")), fedEl.asXML());
        }
    }

    /**
     * 导入 mobile
     * @param appUID
     * @param mobileRootEl
     * @throws Exception
     */
    private void importMobile(String appUID, Element mobileRootEl) throws Exception {
        // Writes each UI to <storage>/rootdm/applications/<appUID>/Mobile/<name>.mxpt and each
        // page to Mobile/pages/<pname>.xml, checking each path with FileUtil.checkPath. Entries
        // without their file child are skipped.
        List muis = mobileRootEl.elements("MobileUI");
        if(muis == null || muis.isEmpty()) return;
        StringBuilder sb = new StringBuilder();
        sb.append(DocumentStorage.getAbsolutePath("", "rootdm/applications"));
        sb.append("/").append(appUID).append("/Mobile");
        File mDir = new File(FileUtil.checkPath(DocumentStorage.getAbsolutePath("", "rootdm/applications"), sb.toString()));
        if(!mDir.exists()) mDir.mkdir();
        SessionContext ctx = null;
        try{
            ctx = EntityManagerUtil.currentContext();
            // The AppWorkshop.edit check runs before any file is written, and its exception
            // reaches the catch below and is rethrown.
            Service.checkPermission(ctx, "AppWorkshop.edit", true);
            for(Object obj : muis) {
                Element muEl = (Element)obj;
                String name = muEl.attributeValue("name");
                Element fmuEl = (Element)muEl.selectSingleNode("file/MobileUI");
                if(fmuEl == null) continue;
                sb.setLength(0);
                sb.append(DocumentStorage.getAbsolutePath("", "rootdm/applications")).append("/")
                    .append(appUID).append("/Mobile/").append(name).append(".mxpt");

                saveFile(FileUtil.checkPath(mDir.getPath(), sb.toString()), fmuEl.asXML());
                List pages = muEl.elements("page");
                if(pages == null || pages.isEmpty()) continue;
                sb.setLength(0);
                sb.append(DocumentStorage.getAbsolutePath("", "rootdm/applications"));
                sb.append("/").append(appUID).append("/Mobile/pages");
                File f = new File(sb.toString());
                if(!f.exists()) f.mkdir();
                for(Object p : pages) {
                    Element pEl = (Element)p;
                    String pname = pEl.attributeValue("name");
                    Element fpEl = (Element)pEl.selectSingleNode("file/MobilePage");
                    if(fpEl == null) continue;
                    sb.setLength(0);
                    sb.append(DocumentStorage.getAbsolutePath("", "rootdm/applications")).append("/")
                    .append(appUID).append("/Mobile/pages/").append(pname).append(".xml");
                    saveFile(FileUtil.checkPath(f.getPath(), sb.toString()), fpEl.asXML());
                }
            }
        }catch(Exception e) {
        	logger.error(e.getMessage(), e);
            throw e;
        }finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }
}
