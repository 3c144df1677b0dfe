package com.torrovio.model.enums;

/**
 * Kind of printed document; picks the layout and the heading label.
 */
public enum DocumentType {
    /**
     * Renaming a constant changes its name() and valueOf() string.
     */
    INVOICE,
    QUOTE
}
