/*
 * Derives display data for nodes of a UI dump, each given as a property map: getNodeName picks a
 * human-readable label and getNodeIconType maps a widget class, or for web nodes an HTML tag, to
 * an icon kind. Both methods are static and stateless and read only the map passed in.
 */
package com.torlelin.cloud.v2.dump;

import java.util.Map;

public class DumpUtils {
	public static String getNodeName(Map<String, Object> dumpObject) {
		// Keys are tried in this order and the first non-blank value wins, so a node with both
		// text and a hint shows its text; any value found under these keys must be a String or the
		// cast fails.
		String[] propertyList = { "text", "nodeName", "hint", "html_tag", "placeholder" };
		for (String prop : propertyList) {
			if (dumpObject.containsKey(prop)) {
				String potentialNodeName = (String) dumpObject.get(prop);
				if (potentialNodeName != null && !potentialNodeName.trim().isEmpty())
					return potentialNodeName;
			}
		}
		// No name? Fallback to class
		if (dumpObject.containsKey("class")) {
			String potentialNodeName = (String) dumpObject.get("class");
			if (potentialNodeName != null && !potentialNodeName.trim().isEmpty()) {
				// Keeps only the part after the last dot, so "android.widget.Button" becomes
				// "Button"; a class name without dots is returned whole.
				String[] values = potentialNodeName.split("\\.");
				return values[values.length - 1];
			}
		}
		return "Unknown";
	}


	public static DumpIconType getNodeIconType(Map<String, Object> properties, DumpNode.Type dumpElementType) {
		if (properties != null) {
			// Any map with a class key takes this branch, even when its value matches nothing, so
			// the HTML tag check below runs only for maps that have no class key at all.
			if (properties.containsKey("class")) {
				String clazz = (String) properties.get("class");
				if (clazz != null) {
					if (clazz.equals("View"))
						return DumpIconType.VIEW;
					else if (clazz.equals("android.widget.TextView") || ((clazz.startsWith("UI") || clazz.startsWith("_UI")) && clazz.endsWith("Label")))
						return DumpIconType.LABEL;
					else if (clazz.equals("android.widget.Button") || clazz.equals("UIButton") || clazz.equals("UIAButton") || clazz.equals("UINavigationButtonView") || clazz.equals("UINavigationItemButtonView"))
						return DumpIconType.BUTTON;
					else if (clazz.equals("android.widget.EditText") || clazz.equals("UITextField") || clazz.equals("UIATextField") || clazz.equals("UISearchBarTextField") || clazz.equals("UITextEditor"))
						return DumpIconType.TEXT_FIELD;
					else if (clazz.equals("android.widget.ImageView") || clazz.equals("UIAImage") || clazz.equals("UIImageView"))
						return DumpIconType.IMAGE;
					else if (clazz.equals("android.webkit.WebView") || clazz.equals("UIWebBrowserView") || clazz.equals("UIAWebView")
							|| clazz.equals("org.chromium.content.browser.JellyBeanContentView"))
						return DumpIconType.WEB;
					else if (clazz.equals("android.widget.Switch") || clazz.equals("UISwitch") || clazz.equals("UIASwitch"))
						return DumpIconType.SWITCH;
					else if (clazz.equals("android.widget.SeekBar") || clazz.equals("UISlider") || clazz.equals("UIASlider") || clazz.equals("UIProgressView") || clazz.equals("android.widget.ProgressBar"))
						return DumpIconType.SLIDER;
					else if (clazz.equals("UITableView") || clazz.equals("UIPickerView") || clazz.equals("UIDateView"))
						return DumpIconType.TABLE;
				}
			}
			// Html Icon
			else if(dumpElementType == DumpNode.Type.WEB){
				String nodeName = String.valueOf(properties.get("nodeName"));
				
				if(nodeName != null){
					nodeName = nodeName.toLowerCase();
					// Tag names are lower-cased first, so "IMG" and "img" both give IMAGE; any
					// other tag falls through to DEFAULT.
					switch (nodeName) {
						case "img":
							return DumpIconType.IMAGE;
						case "a":
							return DumpIconType.LINK;
						case "input":
							return DumpIconType.BUTTON;
					}
				}
			}
		}
		return DumpIconType.DEFAULT;
	}
	
}
