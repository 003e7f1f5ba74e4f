package com.tallarix.common.lnf;

public class UIUtils {
	public enum FontTypes {}
}
