/*
 * Fetches the next value of named database sequences through a JdbcTemplate bean looked up from
 * SpringContext, with one public static method per sequence. Each call runs its own query.
 */
package com.torrovio.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

public class IdGenerator {
	private static final Logger log = LoggerFactory.getLogger(IdGenerator.class);

	/**
	 * The sequence name is concatenated unquoted into the SQL text, giving for example
	 * NEXTVAL(products_id_seq). Any failure, including the bean lookup, is logged with the name
	 * and rethrown as a RuntimeException that wraps the cause.
	 */
	private static Long getNextSequenceValue(String sequenceName) {
		try {
			// Looked up on every call, so these static methods only work once the Spring context
			// is available.
			JdbcTemplate jdbcTemplate = SpringContext.getBean(JdbcTemplate.class);
			return jdbcTemplate.queryForObject("SELECT NEXTVAL(" + sequenceName + ")", Long.class);
		} catch (Exception e) {
			log.error("Could not fetch next value from sequence: {}", sequenceName, e);
			throw new RuntimeException("Database Sequence Error", e);
		}
	}

	public static Long getNextProductId() {
		return getNextSequenceValue("products_id_seq");
	}

	public static Long getNextProductVariationId() {
		return getNextSequenceValue("product_variations_id_seq");
	}

	public static Long getNextVariationId() {
		return getNextSequenceValue("variations_id_seq");
	}

	public static Long getNextBrandId() {
		return getNextSequenceValue("brands_id_seq");
	}

	public static Long getNextCategoryId() {
		return getNextSequenceValue("category_id_seq");
	}

	public static Long getNextContactId() {
		return getNextSequenceValue("contacts_id_seq");
	}

	public static Long getNextResTableId() {
		return getNextSequenceValue("res_tables_id_seq");
	}

	public static Long getNextTerminalId() {
		return getNextSequenceValue("terminals_id_seq");
	}

	public static Long getNextTransactionId() {
		return getNextSequenceValue("transactions_id_seq");
	}

	public static Long getNextTransactionLineId() {
		return getNextSequenceValue("transaction_lines_id_seq");
	}

	public static Long getNextPaymentId() {
		return getNextSequenceValue("payments_id_seq");
	}

	public static Long getNextReferrenceCountId() {
		return getNextSequenceValue("referrence_counts_id_seq");
	}

	public static Long getNextDiscountId() {
		return getNextSequenceValue("discounts_id_seq");
	}

	public static Long getNextSubscriptionId() {
		return getNextSequenceValue("subscriptions_id_seq");
	}

	/**
	 * Uses the same mechanism as the id methods, drawing from the invoice number sequence.
	 */
	public static Long getNextEtimsInvoiceNumber() {
		return getNextSequenceValue("etims_invoice_seq");
	}
}
