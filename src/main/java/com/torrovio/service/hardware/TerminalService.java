package com.torrovio.service.hardware;

import com.torrovio.model.Terminal;
import com.torrovio.repository.TerminalRepository;
import com.torrovio.service.auth.SessionService;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

import oshi.SystemInfo;
import oshi.hardware.HardwareAbstractionLayer;

@Service
public class TerminalService {
	@Autowired
	private TerminalRepository terminalRepository;
	@Autowired
	private SessionService sessionService;
	@Autowired
	private TransactionTemplate transactionTemplate;

	private Terminal currentTerminal;

	/**
	 * A terminal registered to this machine takes precedence over the logged-in user's location.
	 */
	public Long getCurrentLocationId() {
		Terminal terminal = getDefaultTerminal();
		if (terminal != null) {
			return terminal.getLocationId();
		}
		return sessionService.getUserLocationId();
	}

	/**
	 * Caches only a found terminal; a miss queries the repository again on every call. The cache
	 * is cleared by assignTerminal and unassignTerminal.
	 */
	public Terminal getDefaultTerminal() {
		if (currentTerminal != null) {
			return currentTerminal;
		}
		Optional<Terminal> terminal = terminalRepository.findByDeviceSerial(getComputerUUID());
		terminal.ifPresent(t -> currentTerminal = t);
		return terminal.orElse(null);
	}

	public Optional<Terminal> getTerminal(Long businessId, String terminalId) {
		return terminalRepository.findByBusinessIdAndTerminalId(businessId, terminalId);
	}

	public List<Terminal> getBusinessTerminals() {
		return terminalRepository.findByBusinessId(sessionService.getCurrentBusinessId());
	}

	public List<Terminal> getUnassignedTerminals(Long businessId) {
		return terminalRepository.findUnassignedByBusinessId(businessId);
	}

	public Terminal assignTerminal(String terminalId) {
		return transactionTemplate.execute(status -> {
			// The lookup is scoped to the session's current business, so a terminal ID from
			// another business fails as not found.
			Terminal terminal = terminalRepository.findByBusinessIdAndTerminalId(sessionService.getCurrentBusinessId(),
					terminalId).orElseThrow(() -> new IllegalArgumentException("Terminal not found"));
			// Binds the terminal to this machine's hardware ID, the same value getDefaultTerminal
			// looks up.
			terminal.assign(getComputerUUID());
			currentTerminal = null;
			return terminalRepository.save(terminal);
		});
	}

	public Terminal unassignTerminal(String terminalId) {
		return transactionTemplate.execute(status -> {
			Terminal terminal = terminalRepository.findByBusinessIdAndTerminalId(sessionService.getCurrentBusinessId(),
					terminalId).orElseThrow(() -> new IllegalArgumentException("Terminal not found"));
			terminal.unassign();
			currentTerminal = null;
			return terminalRepository.save(terminal);
		});
	}

	/**
	 * Builds a new SystemInfo and queries hardware on every call. Falls back from system UUID to
	 * CPU ID to baseboard serial when a source reports "unknown" or nothing; the result can still
	 * be null or "unknown".
	 */
	public String getComputerUUID() {
		SystemInfo si = new SystemInfo();
		HardwareAbstractionLayer hal = si.getHardware();
		String uuid = hal.getComputerSystem().getHardwareUUID();

		// Try alternative methods
		if ("unknown".equalsIgnoreCase(uuid) || uuid == null) {
			// Try CPU ID
			uuid = hal.getProcessor().getProcessorIdentifier().getProcessorID();
		}

		if ("unknown".equalsIgnoreCase(uuid) || uuid == null) {
			// Try motherboard serial
			uuid = hal.getComputerSystem().getBaseboard().getSerialNumber();
		}

		return uuid;
	}

	public List<Terminal> getTerminals() {
		return getBusinessTerminals();
	}
}
