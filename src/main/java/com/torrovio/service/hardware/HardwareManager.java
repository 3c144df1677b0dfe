/*
 * Gathers the scanner, printer and cash drawer services into one component that logs their state
 * at startup, runs each device's self-test in turn and reports connection status as text. Each
 * test sits in its own try block, so a failure in one is logged and the next still runs.
 */
package com.torrovio.service.hardware;

import jakarta.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

// Central hardware coordination
@Component
public class HardwareManager {
	private static final Logger log = LoggerFactory.getLogger(HardwareManager.class);

	@Autowired
	public BarcodeScannerService scannerService;

	@Autowired
	public PrinterService printerService;

	@Autowired
	public CashDrawerService cashDrawerService;

	@PostConstruct
	public void init() {
		log.info("=== Hardware Status ===");
		log.info("Scanner: {}", scannerService.getScannerInfo());
		log.info("Printer: {}", printerService.isConnected() ? "Connected" : "Not Connected");
		log.info("Cash Drawer: {}", cashDrawerService.getDrawerInfo());
		log.info("=====================");
	}

	/**
	 * Runs printer, then drawer, then scanner. The drawer test blocks the calling thread for the
	 * pulse width plus two seconds when the drawer is connected; when it is not, it returns false
	 * without sending anything.
	 */
	public void testAllHardware() {
		log.info("Testing all hardware components...");

		// Test printer
		try {
			printerService.printTestPage();
			log.info("✓ Printer test completed");
		} catch (Exception e) {
			log.error("✗ Printer test failed", e);
		}

		// Test cash drawer
		try {
			boolean drawerTest = cashDrawerService.testDrawer();
			log.info("✓ Cash drawer test: {}", drawerTest ? "PASSED" : "FAILED");
		} catch (Exception e) {
			log.error("✗ Cash drawer test failed", e);
		}

		// Test scanner (simulate)
		try {
			scannerService.simulateBarcode("TEST123456");
			log.info("✓ Scanner test completed");
		} catch (Exception e) {
			log.error("✗ Scanner test failed", e);
		}
	}

	public String getHardwareStatus() {
		return String.format("Scanner: %s\n" + "Printer: %s\n" + "Cash Drawer: %s\n",
				scannerService.isConnected() ? "Connected" : "Disconnected",
				printerService.isConnected() ? "Connected" : "Disconnected",
				cashDrawerService.isConnected() ? "Connected" : "Disconnected");
	}

	public void cleanup() {
		// Services handle their own cleanup
	}
}
