/*
 * Enumerates eleven icon kinds for dump elements, with DEFAULT first at ordinal 0.
 */
package com.torlelin.cloud.v2.dump;

public enum DumpIconType {
	DEFAULT,
	VIEW,
	LABEL,
	BUTTON,
	TEXT_FIELD,
	IMAGE,
	WEB,
	SWITCH,
	LINK,
	SLIDER,
	TABLE;
}
