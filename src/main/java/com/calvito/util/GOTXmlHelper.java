/*
 * Builds one in-memory GOT XML tree from a zipped .got archive or an unpacked GOT folder, merging
 * each entity's own XML file into the container node GOT.xml holds for its type. An archive is
 * unzipped to a temp folder and the method recurses into its got folder; the folder branch reads
 * GOT.xml and calls loadEntitys once per type. The other helpers use the same tree layout: XPath
 * for an entity id, climbing to the enclosing entity, and an empty skeleton.
 */
package com.calvito.util;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class GOTXmlHelper {

    public static Element loadGOTElement(File gotFile) {
        // A path that is not a regular file, including one that does not exist, goes to the folder
        // branch and fails there on the missing GOT.xml.
        Objects.requireNonNull(gotFile, "GOT文件不允许为空");

        if (gotFile.isFile()) {
            if (!gotFile.getName().endsWith(".got")) {
                throw new IllegalArgumentException(String.format("无效的GOT文件：%s", gotFile.getName()));
            }
            // This is the framework FileUtils imported above, not the calvito one in the same
            // package.
            File tempDir = FileUtils.mkTempDir();
            try {
                ZipUtil.unZipFiles(gotFile.getAbsolutePath(), tempDir.getAbsolutePath());
                // The archive must hold a top-level got folder; the return value is computed
                // before finally runs, so the parsed tree stays usable after the temp copy is
                // deleted.
                return loadGOTElement(new File(tempDir, "got"));
            } catch (IOException e) {
                throw new ERPException(String.format("GOT文件解析错误：%s", gotFile.getName()), e);
            } finally {
                try {
                    FileUtils.deleteDirectory(tempDir);
                } catch (IOException e) {
                }
            }
        } else {
            File gotXmlFile = new File(gotFile, "GOT.xml");
            if (!gotXmlFile.exists() || !gotXmlFile.isFile()) {
                throw new ERPException("GOT目录无效：GOT.xml文件不存在");
            }

            Element gotElement = FileUtils.readFileToDocument(gotXmlFile).getRootElement();
            // Each listed type needs both its folder and its container node, so a GOT folder
            // without a menus folder fails even if it defines no menus.
            loadEntitys(EntityType.Class, gotElement, gotFile);
            loadEntitys(EntityType.Enum, gotElement, gotFile);
            loadEntitys(EntityType.DataType, gotElement, gotFile);
            loadEntitys(EntityType.Table, gotElement, gotFile);
            loadEntitys(EntityType.Form, gotElement, gotFile);
            loadEntitys(EntityType.MenuItem, gotElement, gotFile);
            loadEntitys(EntityType.Menu, gotElement, gotFile);

            return gotElement;
        }
    }

    /**
     * Maps the type to a sub-folder and an XPath under the GOT root, then appends the root element
     * of each .xml file directly in that folder, not its sub-folders; types with no mapping return
     * silently.
     */
    private static void loadEntitys(EntityType entityType, Element gotElement, File gotDir) {
        File entitysDir = null;
        String entitysXPath = null;
        if (entityType == EntityType.Class) {
            entitysDir = new File(gotDir, "/classes");
            entitysXPath = "./Classes";
        } else if (entityType == EntityType.Enum) {
            entitysDir = new File(gotDir, "/datadictionary/enums");
            entitysXPath = "./DataDictionary/Enums";
        } else if (entityType == EntityType.DataType) {
            entitysDir = new File(gotDir, "/datadictionary/datatypes");
            entitysXPath = "./DataDictionary/DataTypes";
        } else if (entityType == EntityType.Table) {
            entitysDir = new File(gotDir, "/datadictionary/tables");
            entitysXPath = "./DataDictionary/Tables";
        } else if (entityType == EntityType.Form) {
            entitysDir = new File(gotDir, "/forms");
            entitysXPath = "./Forms";
        } else if (entityType == EntityType.MenuItem) {
            entitysDir = new File(gotDir, "/menuitems");
            entitysXPath = "./MenuItems";
        } else if (entityType == EntityType.Menu) {
            entitysDir = new File(gotDir, "/menus");
            entitysXPath = "./Menus";
        } else {
            return;
        }

        if (!entitysDir.exists() || !entitysDir.isDirectory()) {
            throw new ERPException(String.format("%s类型实体GOT目录不存在", entityType.name()));
        }

        Element entitysElement = (Element) gotElement.selectSingleNode(entitysXPath);
        if (entitysElement == null) {
            throw new ERPException(String.format("GOT.xml不存在%s类型节点：%s", entityType.name(), entitysXPath));
        }

        // 加载实体目录
        FileUtils.listFiles(entitysDir, new String[]{"xml"}, false)
                .forEach(xmlFile -> {
                    try {
                        Document entitysDocument = FileUtils.readFileToDocument(xmlFile);
                        Element entityElement = entitysDocument.getRootElement();
                        // detach frees the root from its own document, since dom4j refuses to add
                        // a node that still has a parent or document.
                        entitysElement.add((Element) entityElement.detach());
                    } catch (Exception e) {
                        // Any failure aborts the whole load with the type and file name; elements
                        // already appended stay in gotElement.
                        throw new ERPException(
                                String.format("读取%s类型实体文件%s错误", entityType.name(), xmlFile.getName()), e);
                    }
                });
    }

    /**
     * 根据实体ID构造实体节点查询xpath,如./DataDictionary/Tables/Table[@id='%s']
     */
    public static String getEntityXPathById(String path) {
        // The type is resolved by id, then the XPath is built for its container, e.g. a Table with
        // id T1 gives ./DataDictionary/Tables/Table[@id='T1']; Class and other types give null.
        LayeredGOTEntityManager entityManager = ObjectContainer.getInstance(LayeredGOTEntityManager.class);
        EntityType entityType = entityManager.getEntityType(path);
        if (entityType == EntityType.Enum) {
            return String.format("./DataDictionary/%s/%s[@id='%s']", "Enums", "Enum", path);
        } else if (entityType == EntityType.DataType) {
            return String.format("./DataDictionary/%s/%s[@id='%s']", "DataTypes", "DataType", path);
        } else if (entityType == EntityType.Table) {
            return String.format("./DataDictionary/%s/%s[@id='%s']", "Tables", "Table", path);
        } else if (entityType == EntityType.Form) {
            return String.format("./%s/%s[@id='%s']", "Forms", "Form", path);
        } else if (entityType == EntityType.MenuItem) {
            return String.format("./%s/%s[@id='%s']", "MenuItems", "MenuItem", path);
        } else if (entityType == EntityType.Menu) {
            return String.format("./%s/%s[@id='%s']", "Menus", "Menu", path);
        }
        return null;
    }

    /**
     * 获取节点所属GOT实体节点
     */
    public static Element getEntityElement(Element element) {
        // Walks up through ancestors and returns the first node named as one of the seven listed
        // tags, possibly the node itself; passing the root with no match returns null.
        String objName = element.getName();
        while (true) {
            if (objName.equals(null)) {
                break;
            }

            if (objName.equals("Enum")
                    || objName.equals("DataType")
                    || objName.equals("Table")
                    || objName.equals("Menu")
                    || objName.equals("MenuItem")
                    || objName.equals("Form")
                    || objName.equals("Report")) {
                break;
            }
            element = element.getParent();
            if (element == null) {
                break;
            }
            objName = element.getName();
        }
        return element;
    }


    public static Element obtainGOTElement() {

        // Each call parses a new document, so every caller gets its own skeleton with all
        // containers empty.
        String rootText = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><GOT><DataDictionary><Enums/><DataTypes/><Tables/></DataDictionary><Menus/><MenuItems/><Forms/><Reports/><Classes/></GOT>";
        Element element;
        try {
            Document doc = DocumentHelper.parseText(rootText);
            element = doc.getRootElement();
        } catch (DocumentException e) {
            throw new ERPException(ERPExceptionType.ERROR, "构造GOT Element节点错误", e);
        }

        return element;
    }
}
