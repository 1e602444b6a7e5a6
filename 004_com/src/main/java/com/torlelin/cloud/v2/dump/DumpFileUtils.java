/*
 * Works out which device OS a dump came from. An OS type in the metadata wins when present.
 * Otherwise the top-level dump nodes are checked in order for Android or iOS markers, and null is
 * returned when none match.
 */
package com.torlelin.cloud.v2.dump;

import com.torlelin.cloud.v2.pojo.Device;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DumpFileUtils {
	public static Device.OS getOs(DumpFile<?> file) {
		DumpMetadata metadata = file.getMetadata();
		if (metadata != null && metadata.getOsType() != null) {
			return metadata.getOsType();
		}

		DumpNode root = file.getDump();
		// A root container's children are the real roots; otherwise the dump itself is checked.
		List<DumpNode> roots = root.isRootContainer() ? root.getChildren() : Collections.singletonList(root);
		for (DumpNode child : roots) {
			Device.OS os = guessOsFrom(child);
			if (os != null) {
				return os;
			}
		}
		return null;
	}

	private static Device.OS guessOsFrom(DumpNode node) {
		// Android markers are checked first, so a node with a package attribute counts as Android
		// even if its class is in IOS_ROOT_NODES; a dotted class such as
		// android.widget.FrameLayout also counts.
		if (node.get("package") != null || (node.get("class") != null && String.valueOf(node.get("class")).indexOf('.') != -1)) {
			return Device.OS.ANDROID;
		}
		if (IOS_ROOT_NODES.contains(node.get("class")) || IOS_ROOT_NODES.contains(node.get("XCElementType"))) {
			return Device.OS.IOS;
		}
		return null;
	}

	/**
	 * Root element class names that mark an iOS dump; contains accepts any object, so a non-string
	 * attribute value simply does not match.
	 */
	private static final Set<String> IOS_ROOT_NODES = new HashSet<>();

	static {
		IOS_ROOT_NODES.add("XCUIElementTypeApplication");
		IOS_ROOT_NODES.add("UIWindow");
	}
}
