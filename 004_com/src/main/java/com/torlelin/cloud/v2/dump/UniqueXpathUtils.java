/*
 * Lists the Android and iOS widget class names whose nodes count as editable, and tests a dump
 * node against that list.
 */
package com.torlelin.cloud.v2.dump;

import java.util.HashSet;
import java.util.Set;

public class UniqueXpathUtils {
	public static final Set<String> EDITABLE = new HashSet<>();
	
	static {
		//Android
		EDITABLE.add("android.widget.EditText");
		EDITABLE.add("android.widget.ExtractEditText");
		EDITABLE.add("android.widget.AutoCompleteTextView");
		EDITABLE.add("android.widget.MultiAutoCompleteTextView");
		EDITABLE.add("android.widget.TextClock");
		EDITABLE.add("android.widget.DigitalClock");
		EDITABLE.add("android.widget.Chronometer");
		EDITABLE.add("android.widget.Switch");
		//iOS
		EDITABLE.add("UIPickerView");
		EDITABLE.add("UISearchBarTextField");
		EDITABLE.add("UIDatePicker");
		EDITABLE.add("UITextField");
		EDITABLE.add("UITextFieldLabel");
		EDITABLE.add("UIAPickerView");
		EDITABLE.add("UIASearchBarTextField");
		EDITABLE.add("UIADatePicker");
		EDITABLE.add("UIATextField");
		EDITABLE.add("UIATextFieldLabel");
	}
	
	static boolean isEditable(DumpNode node) {
		// Needs an exact, case-sensitive match on the whole class value, so a class not listed
		// here, including a subclass of a listed widget, is not editable.
		return EDITABLE.contains(node.get("class"));
	}
	
}
