package com.tallarix.swingbean;

public interface IPageScrollingViewport {
	
}
