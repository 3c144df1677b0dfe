/*
 * Checks the derived values and life-cycle rules of the domain classes with no Spring context.
 * Each test builds entities through their builders, calls their computed getters and hooks
 * directly, and asserts the results. No state is shared between tests. The one helper parses a
 * string into a BigDecimal so that expected amounts carry an exact scale.
 */
package com.torrovio.model;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ModelRulesTest {

    /**
     * Parsing from text keeps the written scale, and assertEquals on BigDecimal compares scale as
     * well as value. Where only the value matters, the tests use compareTo instead.
     */
    private static BigDecimal bd(String v) {
        return new BigDecimal(v);
    }

    /** User.canLogin, hasRole, getRolesForBusiness, getRoleNames and Role's name suffix rules. */
    @Test
    void userAccessAndRoles() {
        // A bare builder and a null status still allow login, and each of the next three settings
        // alone blocks it.
        assertTrue(User.builder().build().canLogin());
        assertTrue(User.builder().status(null).build().canLogin());
        assertFalse(User.builder().allowLogin(false).build().canLogin());
        assertFalse(User.builder().status("inactive").build().canLogin());
        assertFalse(User.builder().deletedAt(LocalDateTime.now()).build().canLogin());

        // Odd#4 carries a #4 suffix but belongs to business 5. The filter below returns only
        // admin, so it goes by businessId, not by the name.
        Role admin = Role.builder().name("Admin#4").businessId(4L).build();
        Role cashier = Role.builder().name("Cashier#5").businessId(5L).build();
        Role odd = Role.builder().name("Odd#4").businessId(5L).build();
        User user = User.builder().roles(List.of(admin, cashier, odd)).build();
        // "ADMIN" matches Admin#4 and "cashier#5" matches Cashier#5, so case is ignored; a null
        // role name gives false rather than an exception.
        assertTrue(user.hasRole("ADMIN"));
        assertTrue(user.hasRole("cashier#5"));
        assertFalse(user.hasRole("manager"));
        assertFalse(user.hasRole(null));
        assertEquals(List.of(admin), user.getRolesForBusiness(4L));
        assertTrue(user.getRolesForBusiness(null).isEmpty());
        // Each name loses its #suffix, and the roles keep their list order.
        assertEquals(List.of("Admin", "Cashier", "Odd"), user.getRoleNames());

        // The id is read after the last '#', so "a#b#3" gives 3.
        assertEquals(12L, Role.builder().name("admin#12").build().extractBusinessIdFromName());
        assertEquals(3L, Role.builder().name("a#b#3").build().extractBusinessIdFromName());
        // Null results from an empty suffix, a non-numeric suffix, nothing before '#', no '#' at
        // all, and a null name. The name is passed as the failure message.
        for (String name : new String[] {"admin#", "admin#x", "#1", "admin", null}) {
            assertNull(Role.builder().name(name).build().extractBusinessIdFromName(), name);
        }
        // Only the last #suffix is dropped, and a name that starts with '#' is kept whole.
        assertEquals("a#b", Role.builder().name("a#b#1").build().getCleanName());
        assertEquals("#1", Role.builder().name("#1").build().getCleanName());
    }

    /** Transaction.getBalanceDue: deleted payments skipped, returns subtracted; fully paid when covered; quotation flag. */
    @Test
    void transactionBalanceDue() {
        // Of these four payments, 600 counts, the deleted 300 is skipped, the 50 return is
        // subtracted and the null amount adds nothing.
        TransactionPayment cash = TransactionPayment.builder().amount(bd("600")).build();
        TransactionPayment deleted = TransactionPayment.builder().amount(bd("300")).deletedAt(LocalDateTime.now()).build();
        TransactionPayment change = TransactionPayment.builder().amount(bd("50")).isReturn(true).build();
        TransactionPayment empty = TransactionPayment.builder().amount(null).build();
        Transaction sale = Transaction.builder().finalTotal(bd("1000"))
                .payments(new java.util.ArrayList<>(List.of(cash, deleted, change, empty))).build();
        // The balance is 1000 - (600 - 50) = 450, so the sale is not yet paid.
        assertEquals(0, bd("450").compareTo(sale.getBalanceDue()));
        assertFalse(sale.isFullyPaid());
        sale.getPayments().add(TransactionPayment.builder().amount(bd("500")).build());
        // Another 500 raises the net paid to 1050. The balance goes negative at -50 instead of
        // stopping at zero, and the sale counts as fully paid.
        assertEquals(0, bd("-50").compareTo(sale.getBalanceDue()));
        assertTrue(sale.isFullyPaid());
        // A null final total gives a zero balance rather than an exception.
        assertEquals(0, bd("0").compareTo(Transaction.builder().finalTotal(null).build().getBalanceDue()));
        assertFalse(Transaction.builder().isQuotation(null).build().isQuotation());
        // The quotation flag wins over the sell type in the display name.
        assertEquals("Quotation", Transaction.builder().isQuotation(true).type("sell").build().getDisplayType());
    }

    /** Discount amounts (percentage, fixed capped at the price, unknown type), final price floor, active dates, validity, display. */
    @Test
    void discountRules() {
        Discount pct = Discount.builder().name("p").businessId(1L).discountType("Percentage").discountAmount(bd("15")).build();
        // 15 percent of 200 is 30.0000, and the four-place scale is part of the equality.
        assertEquals(bd("30.0000"), pct.calculateDiscount(bd("200")));
        assertEquals(0, BigDecimal.ZERO.compareTo(pct.calculateDiscount(bd("0"))));
        Discount fixed = Discount.builder().discountType("fixed").discountAmount(bd("50")).build();
        // A fixed 50 off is capped at the 30 price; at 80 the full 50 applies.
        assertEquals(bd("30"), fixed.calculateDiscount(bd("30")));
        assertEquals(bd("50"), fixed.calculateDiscount(bd("80")));
        // An unknown type gives zero. "Percentage" and "percentage" both work, so that type is
        // matched regardless of case.
        assertEquals(0, BigDecimal.ZERO.compareTo(Discount.builder().discountType("bogus").discountAmount(bd("5")).build().calculateDiscount(bd("80"))));
        Discount over = Discount.builder().discountType("percentage").discountAmount(bd("150")).build();
        // 150 percent of 100 would take the price to -50, but the final price is floored at zero.
        assertEquals(0, BigDecimal.ZERO.compareTo(over.calculateFinalPrice(bd("100"))));

        LocalDateTime now = LocalDateTime.now();
        // With no dates and no isActive set, the discount still counts as active.
        assertTrue(pct.isCurrentlyActive());
        assertFalse(Discount.builder().isActive(false).build().isCurrentlyActive());
        // A start still ahead or an end already past makes it inactive, while a window around now
        // makes it active.
        assertFalse(Discount.builder().startsAt(now.plusHours(1)).build().isCurrentlyActive());
        assertFalse(Discount.builder().endsAt(now.minusHours(1)).build().isCurrentlyActive());
        assertTrue(Discount.builder().startsAt(now.minusDays(1)).endsAt(now.plusDays(1)).build().isCurrentlyActive());

        assertTrue(pct.isValid());
        // A zero amount or a blank name makes the discount invalid.
        assertFalse(Discount.builder().name("z").businessId(1L).discountAmount(BigDecimal.ZERO).build().isValid());
        assertFalse(Discount.builder().name(" ").businessId(1L).discountAmount(bd("1")).build().isValid());
        // Trailing zeros are stripped and only a percentage gets the % sign: 10.0000 shows as
        // "10%" and a fixed 12.5000 as "12.5".
        assertEquals("10%", Discount.builder().discountType("percentage").discountAmount(bd("10.0000")).build().getDiscountDisplay());
        assertEquals("12.5", Discount.builder().discountType("fixed").discountAmount(bd("12.5000")).build().getDiscountDisplay());
    }

    /** Subscription period: active, days left, expiring soon, expired, grace, trial, renewal window, next billing date. */
    @Test
    void subscriptionRules() {
        LocalDate today = LocalDate.now();
        // The period runs from ten days ago to five days ahead, so 5 days remain.
        Subscription sub = Subscription.builder().status(Subscription.SubscriptionStatus.approved)
                .startDate(today.minusDays(10)).endDate(today.plusDays(5)).build();
        assertTrue(sub.isActiveSubscription());
        assertEquals(5, sub.getDaysRemaining());
        // Five days left falls inside a 7-day window but not inside a 3-day one.
        assertTrue(sub.willExpireSoon(7));
        assertFalse(sub.willExpireSoon(3));
        assertEquals("Expiring Soon (5 days)", sub.getStatusDisplay());
        // Renewal is allowed with 5 days left, but not with 40 as set below.
        assertTrue(sub.canRenew());

        sub.setEndDate(today.plusDays(40));
        assertEquals("Active", sub.getStatusDisplay());
        assertFalse(sub.canRenew());
        // A start tomorrow makes the subscription not yet active, even though its end is still
        // ahead.
        sub.setStartDate(today.plusDays(1));
        assertFalse(sub.isActiveSubscription());

        // An end yesterday marks it expired, and the days remaining are floored at 0 instead of
        // -1.
        sub.setStartDate(today.minusDays(40));
        sub.setEndDate(today.minusDays(1));
        assertTrue(sub.isExpired());
        assertEquals(0, sub.getDaysRemaining());
        assertEquals("Expired", sub.getStatusDisplay());
        // The grace flag overrides expiry, so isExpired turns false.
        sub.setIsGracePeriod(true);
        assertFalse(sub.isExpired());
        assertEquals("Grace Period", sub.getStatusDisplay());

        // No start or end date is set. An approved status with a trial ending today still counts
        // as in trial, so the end day is included.
        Subscription trial = Subscription.builder().status(Subscription.SubscriptionStatus.approved)
                .trialEndDate(today).build();
        assertTrue(trial.isInTrialPeriod());
        assertEquals("Trial", trial.getStatusDisplay());
        trial.setTrialEndDate(today.minusDays(1));
        assertFalse(trial.isInTrialPeriod());
        // Without the approved status, a trial ending today is neither trial nor active, and the
        // display falls back to "waiting".
        Subscription waiting = Subscription.builder().trialEndDate(today).build();
        assertFalse(waiting.isInTrialPeriod());
        assertFalse(waiting.isActiveSubscription());
        assertEquals("waiting", waiting.getStatusDisplay());

        // Three months added to 31 January 2025 gives 30 April, because the day is clamped to the
        // last day of April.
        PackagePlan plan = PackagePlan.builder().interval(PackagePlan.Interval.months).intervalCount(3).build();
        Subscription recurring = Subscription.builder().endDate(LocalDate.of(2025, 1, 31))
                .packageDetails("{\"name\":\"Gold\"}").packagePlan(plan).build();
        assertEquals(LocalDate.of(2025, 4, 30), recurring.getNextBillingDate());
        // Empty package details make the next billing date null, even though the plan is still
        // set.
        recurring.setPackageDetails("{}");
        assertNull(recurring.getNextBillingDate());
    }

    /** PackagePlan billing cycle, display price, trial text, yearly price, size limits, features, soft delete. */
    @Test
    void packagePlanRules() {
        // A plan of 10 per month for 5 users. Its location count of 0 shows below as "Unlimited
        // Locations".
        PackagePlan plan = PackagePlan.builder().interval(PackagePlan.Interval.months).intervalCount(1)
                .price(bd("10")).userCount(5).locationCount(0).kitchen(true).build();
        assertEquals("month", plan.getBillingCycle());
        assertEquals("10 per month", plan.getDisplayPrice());
        // The yearly price is 10 × 12 = 120 at four decimal places.
        assertEquals(bd("120.0000"), plan.calculateYearlyPrice());
        plan.setIntervalCount(3);
        // A count above 1 makes the cycle plural. With no interval the cycle is "month", and with
        // no price the display is "Free".
        assertEquals("3 months", plan.getBillingCycle());
        assertEquals("month", PackagePlan.builder().build().getBillingCycle());
        assertEquals("Free", PackagePlan.builder().build().getDisplayPrice());
        // 121.6670 equals 365 / 30 rounded to 12.1667 and then multiplied by 10; rounding only at
        // the end would give 121.6667.
        assertEquals(bd("121.6670"), PackagePlan.builder().interval(PackagePlan.Interval.days).intervalCount(30)
                .price(bd("10")).build().calculateYearlyPrice());
        // A one-time plan's yearly price is its price unchanged.
        assertEquals(bd("99"), PackagePlan.builder().interval(PackagePlan.Interval.years).isOneTime(true)
                .price(bd("99")).build().calculateYearlyPrice());

        // Trials up to 30 days are written in days. Longer ones become whole 30-day months with
        // the rest dropped: 45 gives 1 month and 90 gives 3.
        String[] trials = {"No trial", "1 day trial", "14 days trial", "30 days trial", "1 month trial", "3 months trial"};
        int[] days = {0, 1, 14, 30, 45, 90};
        for (int i = 0; i < days.length; i++) {
            assertEquals(trials[i], PackagePlan.builder().trialDays(days[i]).build().getTrialPeriod());
        }

        // Against the user count of 5, a first argument of 5 fits and 6 does not.
        assertTrue(plan.isSuitableForBusinessSize(5, 50, 10_000));
        assertFalse(plan.isSuitableForBusinessSize(6, 1, 1));
        assertTrue(plan.hasFeature("Kitchen"));
        assertFalse(plan.hasFeature("tables"));
        // A null feature name gives false rather than an exception.
        assertFalse(plan.hasFeature(null));
        assertEquals("Kitchen, Unlimited Locations", plan.getFeaturesSummary());
        assertEquals(List.of("Kitchen", "Unlimited Locations"), plan.getAvailableFeatures());
        assertTrue(plan.isActive());
        // softDelete clears the active state a new plan starts with.
        plan.softDelete();
        assertFalse(plan.isActive());
    }

    /** ReferenceCount counter: increment, decrement floored at zero, add, reset; builder ignores an id; type keys. */
    @Test
    void referenceCountRules() {
        // create starts the counter at zero.
        ReferenceCount count = ReferenceCount.create(ReferenceCount.RefType.CONTACTS, 1L);
        assertNull(ReferenceCount.builder().id(5L).build().getId());
        assertEquals(0, count.getRefCount());
        // Decrementing at zero leaves it at zero.
        count.decrement();
        assertEquals(0, count.getRefCount());
        count.increment();
        count.increment();
        count.decrement();
        assertEquals(1, count.getRefCount());
        // Adding 5 to the remaining 1 gives 6.
        count.add(5);
        assertEquals(6, count.getRefCount());
        count.reset();
        assertEquals(0, count.getRefCount());
        assertEquals("contacts_25", ReferenceCount.RefType.contactsWithYear(25));
        // The month is zero-padded, so 3 becomes "03".
        assertEquals("payroll_2025_03", ReferenceCount.RefType.payrollWithYearMonth(2025, 3));
        assertTrue(ReferenceCount.RefType.isValid("sell_payment"));
        // Only bare type keys are valid, so a suffixed key such as "contacts_25" fails, and null
        // fails without an exception.
        assertFalse(ReferenceCount.RefType.isValid("contacts_25"));
        assertFalse(ReferenceCount.RefType.isValid(null));
    }

    /** SyncStatus life cycle: running, success, failures and retries (counted across restarts until a success), staleness, display name. */
    @Test
    void syncStatusRules() {
        // "transaction_payments" displays as "Transaction Payments": split on underscores, each
        // word capitalised.
        SyncStatus status = SyncStatus.builder().tableName("transaction_payments").build();
        // onCreate is called directly, outside any persistence, to set the initial pending status.
        status.onCreate();
        assertEquals("Transaction Payments", status.getDisplayName());
        assertEquals(SyncStatus.STATUS_PENDING, status.getStatus());
        // A status that has never synced counts as stale.
        assertTrue(status.isStale(30));

        status.startSync();
        assertEquals(SyncStatus.STATUS_RUNNING, status.getStatus());
        // A sync that is still running is not retried.
        assertFalse(status.shouldRetry());
        status.completeSync(8, 10, 120);
        assertEquals(SyncStatus.STATUS_SUCCESS, status.getStatus());
        // The message is built from the numbers passed in: 8 synced of 10 in 120 ms.
        assertEquals("Successfully synced 8 of 10 records in 120 ms", status.getMessage());
        assertFalse(status.isStale(30));
        // Moving the last sync back 31 minutes passes the 30-minute staleness threshold.
        status.setLastSyncedAt(LocalDateTime.now().minusMinutes(31));
        assertTrue(status.isStale(30));

        // Each failure adds one retry. shouldRetry stays true after failures 1 and 2 and turns
        // false once the count reaches 3.
        for (int i = 1; i <= 3; i++) {
            status.startSync();
            status.failSync("down", new IllegalStateException("boom"));
            assertEquals(SyncStatus.STATUS_FAILED, status.getStatus());
            assertEquals(i, status.getRetryCount());
            assertEquals(i < 3, status.shouldRetry());
        }
        // The stack trace is kept as text that starts with the exception's class and message.
        assertTrue(status.getErrorStacktrace().startsWith("java.lang.IllegalStateException: boom"));
        // Starting again clears the last error but keeps the retry count; only the success below
        // resets it to 0.
        status.startSync();
        assertNull(status.getErrorMessage());
        assertEquals(3, status.getRetryCount());
        status.completeSync(1, 1, 5);
        assertEquals(0, status.getRetryCount());
    }

    /** ActivityLog audit entries: builder defaults and properties from a map. */
    @Test
    void activityLogRules() {
        // An audit log has causer type "App\User", and the Transaction value gives the subject
        // type "App\Transaction".
        ActivityLog log = ActivityLog.createAuditLog("sent", 7L, ActivityLog.CauserType.Transaction.getValue());
        assertEquals("audit", log.getLogName());
        assertEquals("App\\User", log.getCauserType());
        assertEquals("App\\Transaction", log.getSubjectType());
        // Properties start as the text "[]". A map is stored in its Map.toString form, and an
        // empty map clears the value to null.
        assertEquals("[]", log.getProperties());
        log.setPropertiesFromMap(Map.of("event", "x"));
        assertEquals("{event=x}", log.getProperties());
        log.setPropertiesFromMap(Map.of());
        assertNull(log.getProperties());
        assertEquals("system", ActivityLog.createSystemLog("s").getCauserType());
    }

    /** Category slug made from the name on insert (kept if given) and remade on a rename; default type; root or sub. */
    @Test
    void categorySlugs() {
        // The slug is lowercase, the "&" is dropped, and the runs of spaces and symbols each
        // become one hyphen.
        Category cat = Category.builder().id(9100L).name("Hot & Cold  Drinks").build();
        cat.onCreate();
        assertEquals("hot-cold-drinks", cat.getSlug());
        // With no type given, the category type defaults to product.
        assertEquals(Category.TYPE_PRODUCT, cat.getCategoryType());
        cat.setName("Tea");
        // onUpdate rebuilds the slug from the new name.
        cat.onUpdate();
        assertEquals("tea", cat.getSlug());

        // A slug and type given up front survive onCreate.
        Category given = Category.builder().id(9101L).name("Juice").slug("fresh").categoryType("service").build();
        given.onCreate();
        assertEquals("fresh", given.getSlug());
        assertEquals("service", given.getCategoryType());
        // A name with no letters or digits falls back to "category-" followed by digits.
        Category symbols = Category.builder().id(9102L).name("!!!").build();
        symbols.onCreate();
        assertTrue(symbols.getSlug().matches("category-\\d+"));

        // A parent id of 0 counts as a root, and a positive one as a sub category.
        assertTrue(Category.builder().parentId(0L).build().isRootCategory());
        assertTrue(Category.builder().parentId(3L).build().isSubCategory());
        assertFalse(Category.builder().parentId(3L).build().isRootCategory());
    }
}
