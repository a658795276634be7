/*
 * Holds a print service together with chosen print attributes kept as strings, and converts them
 * to and from an XML element. Each attribute is stored under one of the key constants. The string
 * constructor parses such an element and finds the installed service with the stored name.
 * toSettings writes the profile back in the same form.
 */
package com.solvalio.pdf.print;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.xml.XmlElement;

public class PrinterProfile {
	/**
	 * Used as the name of the element that toSettings produces.
	 */
	public static final String SERVICE_DEFAULTS_KEY = "ServiceDefaults";
	private static final String SERVICE_NAME_KEY = "ServiceName";
	private static final String MEDIA_SIZE_KEY = "MediaSizeName";
	private static final String DESTINATION_KEY = "Destination";
	private static final String ORIENTATION_KEY = "OrientationRequested";
	private static final String SIDES_KEY = "Sides";
	private static final String CHROMATICITY_KEY = "Chromaticity";
	private static final String MEDIA_TRAY_KEY = "MediaTray";
	private static final String PRINT_QUALITY_KEY = "PrintQuality";
	
	private PrintService service;
	private String mediaSizeName;
	private boolean destination;
	private String orientation;
	private String sides;
	private String chromaticity;
	private String mediaTray;
	private String printQuality;
	
	public PrinterProfile(PrintService service) {
		this.service = service;
	}
	
	/**
	 * The service is resolved first. A missing or unknown service name throws before any other
	 * attribute is read.
	 */
	public PrinterProfile(String settings) throws Exception {
		XmlElement xe = new XmlElement();
		xe.parse(settings);
		String serviceName = xe.getAttribute(SERVICE_NAME_KEY);
		PrintService ps = findService(serviceName);
		if (ps == null)
			throw new Exception("Could not find print service: " + serviceName);
		service = ps;
		
		mediaSizeName = xe.getAttribute(MEDIA_SIZE_KEY);
		chromaticity = xe.getAttribute(CHROMATICITY_KEY);
		destination = xe.getBooleanAttribute(DESTINATION_KEY, "true", "false", false);
		orientation = xe.getAttribute(ORIENTATION_KEY);
		sides = xe.getAttribute(SIDES_KEY);
		mediaTray = xe.getAttribute(MEDIA_TRAY_KEY);
		printQuality = xe.getAttribute(PRINT_QUALITY_KEY);
	}

	/**
	 * Searches every installed service, since both lookup filters are null, and returns the first
	 * whose name matches. A null name returns null without any lookup.
	 */
	private PrintService findService(String serviceName) {
		if (serviceName != null) {
			PrintService[] services = PrintServiceLookup.lookupPrintServices(
					null, null);
			for (int i = 0; i < services.length; i++)
				if (PdfUtil.stringsEqual(services[i].getName(), serviceName))
					return services[i];
		}
		return null;
	}

	/**
	 * The service name and destination flag are always written. Every other attribute is written
	 * only when it is non-null, so unset values stay absent from the element.
	 */
	public XmlElement toSettings() {
		XmlElement xe = new XmlElement(SERVICE_DEFAULTS_KEY);
		xe.setAttribute(SERVICE_NAME_KEY, service.getName());
		
		if (mediaSizeName != null)
			xe.setAttribute(MEDIA_SIZE_KEY, mediaSizeName);
		
		if (chromaticity != null)
			xe.setAttribute(CHROMATICITY_KEY, chromaticity);
		
		xe.setAttribute(DESTINATION_KEY, Boolean.valueOf(destination));
		
		if (orientation != null)
			xe.setAttribute(ORIENTATION_KEY, orientation);
		
		if (sides != null)
			xe.setAttribute(SIDES_KEY, sides);
		
		if (mediaTray != null)
			xe.setAttribute(MEDIA_TRAY_KEY, mediaTray);
		
		if (printQuality != null)
			xe.setAttribute(PRINT_QUALITY_KEY, printQuality);
		return xe;
	}

	public String getMediaSizeName() {
		return mediaSizeName;
	}

	public void setMediaSizeName(String mediaSizeName) {
		this.mediaSizeName = mediaSizeName;
	}

	public boolean isDestination() {
		return destination;
	}

	public void setDestination(boolean destination) {
		this.destination = destination;
	}

	public String getOrientation() {
		return orientation;
	}

	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}

	public String getSides() {
		return sides;
	}

	public void setSides(String sides) {
		this.sides = sides;
	}

	public String getChromaticity() {
		return chromaticity;
	}

	public void setChromaticity(String chromaticity) {
		this.chromaticity = chromaticity;
	}
	
	public String getMediaTray() {
		return mediaTray;
	}

	public void setMediaTray(String mediaTray) {
		this.mediaTray = mediaTray;
	}

	public String getServiceName() {
		return service.getName();
	}
	
	public void setPrintQuality(String printQuality) {
		this.printQuality = printQuality;
	}

	public String getPrintQuality() {
		return printQuality;
	}
}
