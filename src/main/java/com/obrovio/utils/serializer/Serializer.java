/*
 * Builds a tree of SerializedNode objects through a stack of child lists, and converts that tree
 * to and from XML and JSON text. initData opens an element and pushes its child list, addProperty
 * appends a leaf to the list on top of the stack, addAttribute and setNamespace change whichever
 * node was added or reopened last, and endData pops back to the parent level. fromXML walks a DOM
 * document and fromJSON walks an org.json object, and both drive these same builder calls, while
 * toXML and toJSON recurse over the finished tree from mData. All builder state lives in instance
 * fields, so calls on one instance share one tree and one stack.
 */
package com.obrovio.utils.serializer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Serializer {
	
	/**
	 * Tree node: a leaf carries a value and an element carries child nodes in list; as a
	 * non-static inner class each instance is tied to its enclosing Serializer.
	 */
	public class SerializedNode {
		public String name;
		public String value;
		public String namespace;
		public ArrayList<SerializedNode> list = null;
		public ArrayList<SerializerAttribute> attrs = null;
		/**
		 * When true, toXML writes this node's tags as &lt; and &gt; text and skips namespace
		 * prefixes, so the node appears as escaped markup inside its parent.
		 */
		public boolean xml = false;
		
		/**
		 * Clears lists, attributes and the xml flag recursively through every descendant; names,
		 * values and namespaces are kept.
		 */
		public void release() {
			if (list != null) {
				for (SerializedNode n : list)
					n.release();
			}
			list = null;
			attrs = null;
			xml = false;
		}
	}
	
	ArrayList<SerializedNode> mCurrentList;
	/**
	 * Holds the child list of each open level; endData pops it and takes the new top as the list
	 * that addProperty writes to.
	 */
	Stack<ArrayList<SerializedNode>> mStack;
	/**
	 * Node that addAttribute, setNamespace and the xml overloads act on: the last node added, or
	 * the element made current again by endData.
	 */
	SerializedNode mCurrent;
	SerializedNode mPrev;
	/**
	 * Unnamed root of the tree; its list holds the top-level elements, of which getPropertyList
	 * and toJSON read only the first.
	 */
	SerializedNode mData;
	
	public Serializer() {
		clearData();
	}
	
	/**
	 * Pushes the current node's child list, reusing it when it already has children; with a
	 * non-empty name it then adds a named element and pushes that element's own list. From a fresh
	 * instance, initData("root") leaves the stack as [mData.list, root.list] with root current.
	 */
	public void initData(String sNode) {
		newList();
		if (!sNode.equals("")) {
			newNode();
			mCurrent.name = sNode;
			newList();
		}
	}
	
	/**
	 * The flag lands on the element just created, or on the node whose list was pushed when sNode
	 * is empty.
	 */
	public void initData(String sNode, boolean xml) {
		initData(sNode);
		mCurrent.xml = xml;
	}
	
	/**
	 * Only the root is replaced; mCurrent, mCurrentList and the stack still point into the
	 * previous tree, so later builder calls keep writing there.
	 */
	public void setData(SerializedNode node) {
		mData = node;
	}
	
	/**
	 * mCurrentList starts unattached to mData, so mData.list stays null until the first initData,
	 * and until then toXML returns an empty string and toJSON returns {}.
	 */
	public void clearData() {
		mData = new SerializedNode();
		mCurrentList = new ArrayList<SerializedNode>();
		mCurrent = mData;
		mStack = new Stack<ArrayList<SerializedNode>>();
	}
	
	/**
	 * Releases every node reachable from mCurrentList and mData and resets the stack, leaving
	 * mCurrent on the root.
	 */
	public void releaseData() {
		if (mCurrentList != null) {
			for (SerializedNode n : mCurrentList)
				n.release();
		}
		if (mData != null)
			mData.release();
		mCurrent = mData;
		mStack = new Stack<ArrayList<SerializedNode>>();
	}
	
	/**
	 * Appends a leaf to the list on top of the stack and makes it current, so following
	 * addAttribute calls attach to this leaf.
	 */
	public void addProperty(String sName, String sValue) {
		newNode();
		mCurrent.name = sName;
		mCurrent.value = sValue;
	}
	
	public void addProperty(String sName, String sValue, boolean xml) {
		addProperty(sName, sValue);
		mCurrent.xml = xml;
	}
	
	/**
	 * attrs is created lazily, so nodes without attributes keep it null.
	 */
	public void addAttribute(String sName, String sValue) {
		if (mCurrent.attrs == null)
			mCurrent.attrs = new ArrayList<SerializerAttribute>();
		mCurrent.attrs.add(new SerializerAttribute(sName, sValue));
	}
	
	public void setNamespace(String sName) {
		mCurrent.namespace = sName;
	}
	
	/**
	 * Pops one level, or two when bLastValue is true, and makes the last node of the new top list
	 * current. Example: after initData("root") and addProperty("a","1"), endData(false) pops
	 * root.list and root becomes current again. Popping an empty stack throws EmptyStackException.
	 */
	public void endData(boolean bLastValue) {
		mStack.pop();
		if (bLastValue)
			mStack.pop();
		if (mStack.size() > 0) {
			mCurrentList = mStack.peek();
    		mCurrent = mCurrentList.get(mCurrentList.size() - 1);
    	}
	}
	
	public SerializedNode getCurrent() {
		return mCurrent;
	}
	
	public ArrayList<SerializedNode> getPropertyList() {
		if (mData != null && mData.list != null && mData.list.size() > 0)
			return mData.list.get(0).list;
		return null;
	}
	
	/**
	 * mData normally has no name, so no wrapper tag is written and each top-level element becomes
	 * its own root tag.
	 */
	public String toXML() {
		StringBuilder sb = new StringBuilder();
		if (mData != null && mData.list != null && mData.list.size() > 0)
			parseListXML(sb, mData);
		return sb.toString();
	}
	
	public String toJSON() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		if (mData != null && mData.list != null && mData.list.size() > 0) {
			// parseListJSON leaves a trailing comma, which is stripped before the closing brace.
			sb.append(parseListJSON(mData.list.get(0), false));
		}
		if (sb.toString().endsWith(","))
			sb.deleteCharAt(sb.toString().length() - 1);
		sb.append("}");
		// Backslashes are doubled across the whole result, after all names and values have been
		// inserted.
		return sb.toString().replace("\\","\\\\");
	}
	
	public void fromXML(InputStream xml) {
		fromXML(xml, true);
	}
	
	public void fromXML(InputStream xml, boolean replaceSpecChar) {
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities where the parser allows turning them off
		try {
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
		dbFactory.setExpandEntityReferences(false);
		DocumentBuilder dBuilder;
		try {
			dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(xml);
			// Normalizing merges adjacent text nodes, so an element's text reaches the
			// single-child leaf test as one node.
			if (replaceSpecChar)
				doc.normalize();
			Node root = doc.getFirstChild();
			
			// A root holding exactly one text-bearing child becomes an element with a single leaf
			// of the same name, so <id> 7 </id> yields id containing id = "7".
			if (root.getChildNodes().getLength() == 1 && root.getFirstChild().getNodeValue() != null) {
				initData(root.getNodeName());
				String value = root.getFirstChild().getNodeValue();
				addProperty(root.getNodeName(), value.trim());
				endData(false);
			} else {
				parseNode(root);
			}
		} catch (SAXException e) {
			// Parse failures are only printed; the tree keeps whatever was built before the
			// failure.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
	}
	
	public void fromXML(String xmlDoc) {
		fromXML(xmlDoc, true);
	}
	
	public void fromXML(String xmlDoc, boolean encapsulateCDATA) {
		if (xmlDoc.length() > 0) {
			// Turns &lt;, &gt; and &#xD; back into markup and carriage returns, so markup written
			// as escaped text is parsed as elements; the flag is passed inverted, so normalization
			// is then skipped.
			if (encapsulateCDATA)
				xmlDoc = xmlDoc.trim().replace("&lt;","<").replace("&gt;",">").replace("&#xD;", "\r");
			InputStream inSt = new ByteArrayInputStream(xmlDoc.getBytes());
			fromXML(inSt, !encapsulateCDATA);
		}
		
	}
	
	public void fromJSON(String sJSON) {
		try {
			JSONObject object = new JSONObject(sJSON);
			if (object.names() != null && object.names().length() > 0) {
   	    		// Only the first key of the top object is used, and its value must be an object;
   	    		// otherwise getJSONObject throws and the exception is printed.
   	    		String sName = object.names().getString(0);
   	        	parseJSON(object.getJSONObject(sName), sName);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds a fresh node to the list on top of the stack and makes it current without pushing
	 * anything.
	 */
	private void newNode() {
		SerializedNode next = new SerializedNode();
		mCurrentList.add(next);
		mCurrent = next;
	}
	
	/**
	 * Reusing a non-empty list lets an element reopened after endData keep appending to the same
	 * children; a null or empty list is replaced by a fresh one.
	 */
	private void newList() {
		ArrayList<SerializedNode> result = new ArrayList<SerializedNode>();
		if (mCurrent.list != null && mCurrent.list.size() > 0) {
			result = mCurrent.list;
		} else {
			mCurrent.list = result;
		}
		changeCurrentList(result);
	}
	
	private void changeCurrentList(ArrayList<SerializedNode> list) {
		mStack.push(list);
		mCurrentList = list;
	}
	
	private void parseListXML(StringBuilder sb, SerializedNode child) {
		parseListXML(sb, child, null);
	}
	
	private void parseListXML(StringBuilder sb, SerializedNode child, String sNSName) {
		StringBuilder sName = null;
		if (child.name != null)
			sName = new StringBuilder(child.name);
		
		String THAN = ">";
		String LESS = "<";
		
		if (child.xml) {
			THAN = "&gt;";
			LESS = "&lt;";
		}
		
		if (sName != null) {
			// With no inherited prefix a node uses and passes on its own namespace; under an
			// inherited prefix a valued node with its own namespace uses that, while any other
			// node uses the inherited prefix and passes its own namespace, if set, to its
			// children. Under a, an element with namespace b is written a:name and its children
			// b:child.
			if (!child.xml) {
				if (sNSName == null || sNSName.equals("")) {
					if (child.namespace!= null && !child.namespace.equals("")) {
						sName.insert(0, ":").insert(0, child.namespace);
						sNSName = child.namespace;
					}
				} else {
					if (child.value != null && child.namespace != null && !child.namespace.equals("")) {
						sName.insert(0, ":").insert(0, child.namespace);
					} else {
						sName.insert(0, ":").insert(0, sNSName);
						if (child.namespace != null && !child.namespace.equals(""))
							sNSName = child.namespace;
					}
				}
			}
			sb.append(LESS).append(sName);
			if (child.attrs != null) {
				for (SerializerAttribute attr : child.attrs) {
					sb.append(" ").append(attr.getKey()).append("=\"").append(attr.getValue()).append("\"");
				}
			}
			sb.append(THAN);
		}
		
		// Children are written before the node's own text, so a node with both has its value after
		// its last child.
		if (child.list != null) {
			for (SerializedNode node : child.list) {
				parseListXML(sb, node, sNSName);
			}
		}
		
		if (child.value != null) {
			// & is replaced first so the entities added for < and > are not escaped again. For xml
			// nodes the value is escaped one level deeper, "a<b" becoming "a&amp;lt;b", because
			// the surrounding tags are themselves written as entities. The escaped text is stored
			// back in child.value.
			if (child.xml)
				child.value = child.value.replace("&","&amp;amp;").replace("<", "&amp;lt;");
			else
				child.value = child.value.replace("&","&amp;").replace("<", "&lt;").replace(">", "&gt;");
			sb.append(child.value);
		}
		
		if (sName != null)
			sb.append(LESS).append("/").append(sName).append(THAN);
	}
	
	/**
	 * Returns the node as a JSON fragment ending in a comma, which callers strip; isList true
	 * omits the key for array members. Children sharing a name are grouped into one array at their
	 * first occurrence, so [item=1, item=2, x=3] gives {"item": ["1","2"],"x":"3"},.
	 */
	private String parseListJSON(SerializedNode child, boolean isList) {
    	StringBuilder result = new StringBuilder();
		if (!isList)
			result.append("\"" + child.name + "\":");
    	
    	if(child.list != null && child.list.size() > 0) {
    		result.append("{");
    	}
    	
    	ArrayList<String> alreadyParsed = new ArrayList<String>();
    	
    	if (child.list != null) {
    		for (SerializedNode nd: child.list) {
	    		if (isRepeated(child.list, nd.name)) {
	    			//For repeated nested nodes in JSON Object
	    			if (!alreadyParsed.contains(nd.name)) {
	    				alreadyParsed.add(nd.name);
	    				SerializedNode repeatedNodes = new SerializedNode();
	    				repeatedNodes.list = getRepeatedNodes(child.list, nd.name);
	    				result.append("\"" + nd.name + "\": [");
		    			for (SerializedNode rc : repeatedNodes.list) {
			    			String str = parseListJSON(rc, true);
		    				result.append(str);
		    			}
		    			
		    			if (result.toString().endsWith(","))
		    				result.deleteCharAt(result.toString().length() - 1);
		    			
		    			result.append("]").append(",");
	    			}
	    		} else {
	    			//For single instances of nested node in JSON Object
	    			String str = parseListJSON(nd, false);
	    			result.append(str);
	    		}
	    		// indexOf finds the node by identity, so the object is closed after the last child
	    		// even when that child was skipped as an array member already written.
	    		if (child.list.indexOf(nd) == child.list.size()-1) {
		    		if (result.toString().endsWith(","))
		    			result.deleteCharAt(result.toString().length() - 1);
		    		result.append("}");
	    		}
	    	}
    	}
    	
    	// A value is written only for a node with no children.
    	if(child.list == null || child.list.size() == 0) {
    		if (child.value != null) {
    			result.append("\"" + child.value.trim() + "\"");
    		} else {
    			result.append("\"\"");
    		}
    	}
    	result.append(",");
    	return result.toString();
    }
	
    /**
     * This method checks if a node name appears more than once in a list of nodes.
     * 
     * @param children, the list of child nodes to search
     * @param name, the node name to look for
     * @return true if at least two child nodes have the given name; otherwise, returns false
     */
    private boolean isRepeated(ArrayList<SerializedNode> children, String name) {
    	int count = 0;
    	for (SerializedNode child : children) {
    		if (name.equals(child.name)) {
    			count++;
    			if (count == 2){
    				return true;
    			}
    		}
    	}
    	return false;
    }
    
    /**
     * This method returns the nodes with the given name from a list of child nodes.
     * 
     * @param children, the list of child nodes to search
     * @param name, the node name to look for
     * @return a new list holding only the child nodes with the given name
     */
    private ArrayList<SerializedNode> getRepeatedNodes(ArrayList<SerializedNode> children, String name) {
    	ArrayList<SerializedNode> result = new ArrayList<SerializedNode>();
    	for (SerializedNode child : children) {
    		if (name.equals(child.name)) {
    				result.add(child);
    		}
    	}
    	return result;
    }

	/**
	 * Opens the element with initData, adds each element child either as a leaf when it holds a
	 * single text-bearing node or recursively as a nested element, then closes the level with
	 * endData; other node types are skipped.
	 */
	public void parseNode(Node node) {
		initData(node.getNodeName());
		NodeList nodes = node.getChildNodes();
		int i = 0;
		int iCount = nodes.getLength();
		Node n;

		while (i < iCount) {
			n = nodes.item(i);

			if (n == null || n.getNodeType() != Node.ELEMENT_NODE) {
				i++;
				continue;
			}
			
			if (n.getChildNodes().getLength() == 1 && n.getFirstChild().getNodeValue() != null) {
				String value = n.getFirstChild().getNodeValue();
				// The DOM has already decoded entities once, so this second pass turns doubly
				// escaped source text such as &amp;lt; into <.
				value = value
						.replace("&amp;", "&")
						.replace("&lt;", "<")
						.replace("&gt;", ">");
				addProperty(n.getNodeName(), value.trim());
			} else {
				// Popping first makes this element current again, so the recursive initData reuses
				// its child list and the nested element lands inside it rather than beside it.
				endData(false);
				parseNode(n);
			}

			// Attributes are read after the child is added, when mCurrent is that leaf or, after
			// the recursive endData, the nested element, so they attach to that child.
			NamedNodeMap attrs = n.getAttributes();
			int j = 0;
			int jCount = attrs.getLength();

			while (j < jCount) {
				addAttribute(attrs.item(j).getNodeName(), attrs.item(j).getNodeValue());
				j++;
			}

			i++;
		}

		endData(false);
	}
	
	/**
	 * An object becomes an element named sNode, a string becomes a leaf, and an array repeats
	 * sNode for each member. Types are matched with getClass, so numbers, booleans, nulls and
	 * arrays nested in arrays add nothing.
	 */
	private void parseJSON(Object json, String sNode) {
    	try {
        	if (json.getClass() == JSONObject.class) {
        		initData(sNode);
        		JSONObject jobj = (JSONObject) json; 
        		JSONArray names = jobj.names();
        		int iCount = names.length(), i = 0;
        		while (i < iCount) {
        			String name = names.getString(i);
        			Object obj = jobj.get(name);
        			// Same pop-then-reopen step as in parseNode, so the nested object becomes a
        			// child of this element.
        			if (obj.getClass() == JSONObject.class)
        				endData(false);
        			parseJSON(obj, name);
        			i++;
        		}
        		endData(false);
        	} else if (json.getClass() == JSONArray.class) {
        		JSONArray array = (JSONArray) json;
        		int iCount = array.length(), i = 0;
        		while (i < iCount) {
        			Object obj = array.get(i);
        			// Each object member adds another element named sNode beside the previous
        			// ones, which toJSON later groups back into an array.
        			if (obj.getClass() == JSONObject.class) {
        				endData(false);
        				parseJSON(obj, sNode);
        			} else if (obj.getClass() == String.class) {
        				try {
							String value = (String) obj;
							addProperty(sNode, value.trim());
						} catch (Exception e) {
							e.printStackTrace();
						} 
        			}
        			i++;
        		}
        	} else if (json.getClass() == String.class) {
        		addProperty(sNode, ((String)json).trim());
        	}
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
    }
	
}
