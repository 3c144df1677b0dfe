package com.torrovio.service.business;

import com.torrovio.model.ActivityLog;
import com.torrovio.repository.ActivityLogRepository;
import com.torrovio.service.auth.SessionService;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ActivityLogService {

    @Autowired
    private ActivityLogRepository activityLogRepository;

    @Autowired
    private SessionService sessionService;

    /**
     * Saves an "audit" entry about a transaction, caused by the session's user (if any). The event
     * name and the session's business id go into the properties.
     */
    public ActivityLog logAuditActivity(String event, Long subjectId, String description) {
        ActivityLog entry = ActivityLog.createAuditLog(description, subjectId,
                ActivityLog.CauserType.Transaction.getValue());
        // The causer is set from the session whatever the event is.
        entry.setCauserId(sessionService.getCurrentUserId());
        Map<String, Object> properties = new HashMap<>();
        // "event" is always in the properties; "business_id" only for a signed-in session, so
        // readers of these properties must allow it to be missing.
        properties.put("event", event);
        // Without a signed-in user (background sync) the session has no business to ask for.
        if (sessionService.isLoggedIn()) {
            properties.put("business_id", sessionService.getCurrentBusinessId());
        }
        entry.setPropertiesFromMap(properties);
        return activityLogRepository.save(entry);
    }
}
