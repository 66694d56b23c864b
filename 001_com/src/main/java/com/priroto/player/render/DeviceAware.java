/*
 * Declares device identity queries returning text, plus a test of whether HTML5 video tags can be
 * played.
 */
package com.priroto.player.render;

public interface DeviceAware {
	public abstract String getModel();
	
	public abstract String getProduct();
	
	public abstract String getDevice();
	
	public abstract String getOemManufacturer();
	
	public abstract String getManufacturer();
	
	public abstract String getManufacturerExtras();
	
	public abstract boolean isHtml5VideoTagCapable();
}
