package com.torrovio.service.hardware;

import com.fazecast.jSerialComm.SerialPort;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class CashDrawerService {
	private static final Logger log = LoggerFactory.getLogger(CashDrawerService.class);

	@Value("${pos.cashdrawer.type:serial}")
	private String drawerType;

	@Value("${pos.cashdrawer.port:COM3}")
	private String drawerPort;

	@Value("${pos.cashdrawer.baudrate:9600}")
	private int baudRate;

	@Value("${pos.cashdrawer.pulse.width:100}") // ms
	private int pulseWidth;

	private SerialPort serialPort;
	private volatile boolean drawerOpen = false;

	// Common cash drawer commands
	private static final byte[] OPEN_DRAWER_COMMAND = { 0x1B, 0x70, 0x00, 0x19, (byte) 0xFA }; // ESC p 0 25 250
	private static final byte[] STATUS_COMMAND = { 0x1B, 0x76 }; // ESC v (get status)

	@PostConstruct
	public void init() {
		log.info("Initializing cash drawer service...");

		// Only the port setting disables the drawer; the drawerType property is read but never
		// consulted here. On "none" serialPort stays null, so every call reports not connected.
		if ("none".equalsIgnoreCase(drawerPort)) {
			log.info("Cash drawer disabled");
			return;
		}

		try {
			// Initialize serial port communication
			serialPort = SerialPort.getCommPort(drawerPort);
			serialPort.setComPortParameters(baudRate, 8, 1, SerialPort.NO_PARITY); // 8 data bits, 1 stop bit, no parity
			// Semi-blocking reads with a 1000 ms read timeout, so the status read in isDrawerOpen
			// waits at most about a second for its byte; writes block until done.
			serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, 1000, 0);

			if (serialPort.openPort()) {
				log.info("Cash drawer connected on port: {}", drawerPort);
			} else {
				log.error("Failed to open cash drawer port: {}", drawerPort);
			}
		} catch (Exception e) {
			// Failures are logged and swallowed so application startup continues; the service then
			// behaves as disconnected.
			log.error("Error initializing cash drawer: {}", e.getMessage());
		}
	}

	/**
	 * Open cash drawer
	 */
	public boolean openDrawer() {
		return openDrawer(1); // Default to drawer 1
	}

	/**
	 * Open cash drawer (specific drawer number for multi-drawer systems)
	 */
	public boolean openDrawer(int drawerNumber) {
		if (!isConnected()) {
			log.warn("Cash drawer not connected");
			return false;
		}

		// Only drawers 1 and 2 exist; getOpenDrawerCommand relies on this check and maps every
		// other value to drawer 2.
		if (drawerNumber < 1 || drawerNumber > 2) {
			log.error("Invalid drawer number: {}", drawerNumber);
			return false;
		}

		try {
			log.info("Opening cash drawer #{}", drawerNumber);

			// Different commands for different drawers
			byte[] command = getOpenDrawerCommand(drawerNumber);
			if (serialPort.writeBytes(command, command.length) != command.length) {
				log.error("Cash drawer command not sent");
				return false;
			}

			// Wait for pulse duration
			Thread.sleep(pulseWidth);

			// Status is set optimistically after the write; no confirmation is read back from the
			// device.
			drawerOpen = true;
			log.info("Cash drawer opened successfully");

			return true;

		} catch (Exception e) {
			log.error("Error opening cash drawer", e);
			return false;
		}
	}

	/**
	 * Get open drawer command for specific drawer
	 */
	private byte[] getOpenDrawerCommand(int drawerNumber) {
		// Standard ESC/POS drawer kick commands
		if (drawerNumber == 1) {
			// Drawer 1: Pulse pin 2 (ESC p 0 25 250)
			return new byte[] { 0x1B, 0x70, 0x00, 0x19, (byte) 0xFA };
		} else {
			// Drawer 2: Pulse pin 5 (ESC p 1 25 250)
			return new byte[] { 0x1B, 0x70, 0x01, 0x19, (byte) 0xFA };
		}
	}

	/**
	 * Check if drawer is open
	 */
	public boolean isDrawerOpen() {
		if (!isConnected()) {
			return false;
		}

		try {
			// Send status request
			serialPort.writeBytes(STATUS_COMMAND, STATUS_COMMAND.length);

			// Read response (one byte)
			byte[] buffer = new byte[1];
			int bytesRead = serialPort.readBytes(buffer, 1);

			// On a timeout or no reply the last tracked value is kept, so the result can reflect
			// setDrawerStatus or simulateOpen rather than hardware.
			if (bytesRead > 0) {
				// Check bit 2 for drawer status (0=closed, 1=open)
				drawerOpen = (buffer[0] & 0x04) != 0;
			}

		} catch (Exception e) {
			log.debug("Could not read drawer status", e);
		}

		// Read failures fall back to the tracked flag instead of reporting an error.
		return drawerOpen;
	}

	/**
	 * Mark drawer as closed
	 */
	public boolean closeDrawer() {
		if (!isConnected()) {
			return false;
		}

		try {
			log.info("Closing cash drawer...");

			// No close command is sent; only the tracked status is reset
			drawerOpen = false;

			log.info("Cash drawer closed");
			return true;

		} catch (Exception e) {
			log.error("Error with cash drawer", e);
			return false;
		}
	}

	/**
	 * Kick drawer open (alternative method)
	 */
	public boolean kickDrawer() {
		return openDrawer();
	}

	/**
	 * Test cash drawer
	 */
	public boolean testDrawer() {
		if (!isConnected()) {
			log.warn("Cash drawer not connected for test");
			return false;
		}

		try {
			log.info("Testing cash drawer...");

			// Open drawer
			boolean opened = openDrawer();
			if (!opened) {
				return false;
			}

			// Wait 2 seconds
			log.info("Waiting 2 seconds before auto-close...");
			// Blocks the caller for the pulse width plus two seconds in total.
			Thread.sleep(2000);

			// Auto close
			drawerOpen = false;

			log.info("Cash drawer test completed successfully");
			return true;

		} catch (Exception e) {
			log.error("Error testing cash drawer", e);
			return false;
		}
	}

	/**
	 * Set drawer status (for when drawer is opened by other means)
	 */
	public void setDrawerStatus(boolean open) {
		this.drawerOpen = open;
	}

	/**
	 * Get current drawer status
	 */
	public String getDrawerStatus() {
		if (!isConnected()) {
			return "Not Connected";
		}

		// Reports the tracked flag without querying the device; call isDrawerOpen for a hardware
		// read.
		return drawerOpen ? "Open" : "Closed";
	}

	/**
	 * Check if drawer is connected
	 */
	public boolean isConnected() {
		return serialPort != null && serialPort.isOpen();
	}

	/**
	 * Get drawer info
	 */
	public String getDrawerInfo() {
		// Distinguishes never-created ports from ports that were created but failed to open, which
		// still report here.
		if (serialPort != null) {
			return String.format("Port: %s, Baud: %d, Connected: %s, Status: %s", drawerPort, baudRate, isConnected(),
					getDrawerStatus());
		}
		return "Cash drawer not initialized";
	}

	@PreDestroy
	public void cleanup() {
		log.info("Cleaning up cash drawer service...");
		if (serialPort != null && serialPort.isOpen()) {
			serialPort.closePort();
			log.info("Cash drawer port closed");
		}
	}

	/**
	 * Simulate drawer for testing
	 */
	public void simulateOpen() {
		log.info("Simulating cash drawer open");
		drawerOpen = true;

		// Auto-close after 2 seconds
		new Thread(() -> {
			try {
				Thread.sleep(2000);
				drawerOpen = false;
				log.debug("Simulated drawer closed");
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}).start();
	}
}
