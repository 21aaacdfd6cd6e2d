/*
 * Builds DOM trees with a default DocumentBuilderFactory: parsing a file to return its root
 * element, or making a new document holding only a named root. Both log any exception and return
 * null.
 */
package com.example.util;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XML文档：读取文件的根元素，或新建只有根元素的文档
 */
public class XmlUtils {

	// 读取XML文件的根元素，失败时返回null
	public static Element getRootElementFromFile(File file) {
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document document = builder.parse(file);
			return document.getDocumentElement();
		} catch (Exception e) {
			L.e(e.toString());
			return null;
		}
	}

	// 新建文档，返回名为rootName的根元素，失败时返回null
	public static Element createRootElement(String rootName) {
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document document = builder.newDocument();
			// A name that is not valid XML throws DOMException, which the catch turns into null.
			Element root = document.createElement(rootName);
			// Appending makes root the document element of root.getOwnerDocument(), the only route
			// callers have to the document.
			document.appendChild(root);
			return root;
		} catch (Exception e) {
			L.e(e.toString());
			return null;
		}
	}
}
