/*
 * Persists one counter per reference type and business in reference_counts, from which sequential
 * document reference numbers are drawn. Instances come from create or the hand-written builder
 * with id left null. onCreate then assigns an id from IdGenerator and stamps both timestamps when
 * the entity is first persisted. The mutators change refCount and refresh updatedAt together. The
 * nested RefType holds the type keys, their year- or month-suffixed variants, validation and
 * labels.
 */
package com.torrovio.model;

import com.torrovio.util.IdGenerator;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.time.LocalDateTime;

/**
 * 引用次数实体
 * 
 * 对应表：reference_counts
 * 用途：生成业务单据参考号
 * 
 * 功能：
 * - 维护不同类型业务的参考号序列
 * - 支持按年份/月份区分的计数类型
 * 
 * @see IdGenerator
 */
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "reference_counts")
@Data
@Builder
@ToString
public class ReferenceCount {
    
    /**
     * 主键ID，为空时在持久化前由IdGenerator生成
     */
    @Id
    @Builder.Default
    @Column(name = "id")
    private Long id = null;
    /**
     * 业务类型
     * 
     * 可选值见 {@link RefType}
     */
    @Column(name = "ref_type", length = 191, nullable = false)
    private String refType;
    
    /**
     * 当前引用计数
     * 
     * 功能：
     * - 记录当前序列号
     * - 可递增、递减或重置
     */
    @Column(name = "ref_count", nullable = false)
    private Integer refCount;
    
    /**
     * 多租户支持
     * 
     * 作用：
     * - 不同企业独立的参考号序列
     */
    @Column(name = "business_id", nullable = false)
    private Long businessId;
    
    /**
     * 创建时间
     */
    @Column(name = "created_at")
    private LocalDateTime createdAt;

    /**
     * 更新时间
     */
    @Column(name = "updated_at")
    private LocalDateTime updatedAt;
    
    /**
     * JPA生命周期回调：创建时设置时间戳，ID为空时生成ID
     */
    @PrePersist
    protected void onCreate() {
        // Runs at first persist, so it replaces any createdAt and updatedAt set by create or the
        // builder with the persist time.
        createdAt = LocalDateTime.now();
        updatedAt = LocalDateTime.now();
        // An id assigned before persisting is kept; only a null id, which build always produces,
        // gets a generated one.
        if (id == null) {
            id = IdGenerator.getNextReferrenceCountId();
        }
    }
    
    /**
     * 增加引用计数
     */
    public void increment() {
        this.refCount++;
        this.updatedAt = LocalDateTime.now();
    }
    
    /**
     * 减少引用计数（不会小于0）
     */
    public void decrement() {
        // The floor applies only here: at 0 the call changes neither refCount nor updatedAt, so
        // repeated decrements stop at zero.
        if (this.refCount > 0) {
            this.refCount--;
            this.updatedAt = LocalDateTime.now();
        }
    }
    
    /**
     * 增加指定数量
     * 
     * @param amount 增加数量
     */
    public void add(int amount) {
        // Unlike decrement there is no floor, so a negative amount can take the count below zero,
        // e.g. refCount 2 with add(-5) gives -3.
        this.refCount += amount;
        this.updatedAt = LocalDateTime.now();
    }
    
    /**
     * 重置计数器为0
     */
    public void reset() {
        this.refCount = 0;
        this.updatedAt = LocalDateTime.now();
    }
    
    /**
     * 设置计数器
     * 
     * @param count 新的计数值
     */
    public void setRefCount(int count) {
        // Takes a primitive int, so there is no null-to-zero case as in the builder; any value,
        // including a negative one, is stored and updatedAt refreshed.
        this.refCount = count;
        this.updatedAt = LocalDateTime.now();
    }

    public static ReferenceCount create(String refType, Long businessId) {
        // Starts a new counter at 0 for the given type and business; the result has no id until
        // persisted, and onCreate overwrites its timestamps at that point.
        return ReferenceCount.builder()
                .refType(refType)
                .refCount(0)
                .businessId(businessId)
                .createdAt(LocalDateTime.now())
                .updatedAt(LocalDateTime.now())
                .build();
    }

    /**
     * Plain string keys stored in refType; the WithYear and WithYearMonth helpers derive separate
     * keys from them, so a period can keep its own counter.
     */
    public static class RefType {
        public static final String CONTACTS = "contacts";
        public static final String USERNAME = "username";
        public static final String BUSINESS_LOCATION = "business_location";
        public static final String SELL_PAYMENT = "sell_payment";
        public static final String SELL_RETURN = "sell_return";
        public static final String DRAFT = "draft";
        public static final String PURCHASE = "purchase";
        public static final String PURCHASE_PAYMENT = "purchase_payment";
        public static final String PURCHASE_RETURN = "purchase_return";
        public static final String STOCK_ADJUSTMENT = "stock_adjustment";
        public static final String EXPENSE = "expense";
        public static final String EXPENSE_PAYMENT = "expense_payment";
        public static final String PAYROLL = "payroll";
        public static final String LEAVE = "leave";
        public static final String RESERVATION_PAYMENT = "reservation_payment";

        /**
         * Appends the year unpadded, e.g. contactsWithYear(5) returns "contacts_5".
         */
        public static String contactsWithYear(int year) {
            return CONTACTS + "_" + year;
        }
        
        public static String purchaseWithYear(int year) {
            return PURCHASE + "_" + year;
        }
        
        public static String sellPaymentWithYear(int year) {
            return SELL_PAYMENT + "_" + year;
        }
        
        public static String expenseWithYear(int year) {
            return EXPENSE + "_" + year;
        }

        /**
         * Unlike the yearly helpers this pads with %04d and %02d, so payrollWithYearMonth(5, 3)
         * returns "payroll_0005_03"; month is not range-checked.
         */
        public static String payrollWithYearMonth(int year, int month) {
            return String.format("%s_%04d_%02d", PAYROLL, year, month);
        }
        
        /**
         * Builds a new array on each call holding the fifteen base keys, in an order that differs
         * from the declaration order; no suffixed keys are included.
         */
        public static String[] getAllTypes() {
            return new String[]{
                CONTACTS, BUSINESS_LOCATION, SELL_PAYMENT,
                USERNAME, PURCHASE, PURCHASE_PAYMENT,
                STOCK_ADJUSTMENT, EXPENSE, DRAFT,
                PAYROLL, PURCHASE_RETURN, EXPENSE_PAYMENT,
                RESERVATION_PAYMENT, SELL_RETURN, LEAVE
            };
        }
        
        /**
         * Linear scan over getAllTypes; a suffixed key such as "purchase_5" and a null argument
         * both return false, since equals against null is false.
         */
        public static boolean isValid(String refType) {
            for (String type : getAllTypes()) {
                if (type.equals(refType)) {
                    return true;
                }
            }
            return false;
        }
        
        public static String getDescription(String refType) {
            // A string switch throws NullPointerException on a null refType; any unlisted key,
            // including year-suffixed ones, falls to the default label.
            switch (refType) {
                case CONTACTS:
                    return "Customer/Supplier Reference Number";
                case BUSINESS_LOCATION:
                    return "Business Location Reference";
                case SELL_PAYMENT:
                    return "Sales Payment Reference";
                case USERNAME:
                    return "Username Generation";
                case PURCHASE:
                    return "Purchase Order Reference";
                case PURCHASE_PAYMENT:
                    return "Purchase Payment Reference";
                case STOCK_ADJUSTMENT:
                    return "Stock Adjustment Reference";
                case EXPENSE:
                    return "Expense Reference";
                case DRAFT:
                    return "Draft Document Reference";
                case PAYROLL:
                    return "Payroll Reference";
                case PURCHASE_RETURN:
                    return "Purchase Return Reference";
                case EXPENSE_PAYMENT:
                    return "Expense Payment Reference";
                case RESERVATION_PAYMENT:
                    return "Reservation Payment Reference";
                case SELL_RETURN:
                    return "Sales Return Reference";
                case LEAVE:
                    return "Leave Application Reference";
                default:
                    return "Unknown Reference Type";
            }
        }
    }

    /**
     * Lombok fills in the remaining builder fields and methods, and the methods written here are
     * used in place of the ones it would generate.
     */
    public static class ReferenceCountBuilder {

        public ReferenceCountBuilder refType(String refType) {
            this.refType = refType;
            return this;
        }

        /**
         * 为空时按0处理
         */
        public ReferenceCountBuilder refCount(Integer refCount) {
            // So refCount(null) stores 0 rather than leaving the field null for the nullable =
            // false column.
            this.refCount = refCount != null ? refCount : 0;
            return this;
        }

        public ReferenceCountBuilder businessId(Long businessId) {
            this.businessId = businessId;
            return this;
        }

        /**
         * 构建实体；ID始终为空，由持久化回调生成
         */
        public ReferenceCount build() {
            // Fills defaults so a builder used without create still yields non-null timestamps and
            // a zero count.
            if (createdAt == null) {
                createdAt = LocalDateTime.now();
            }
            if (updatedAt == null) {
                updatedAt = LocalDateTime.now();
            }
            if (refCount == null) {
                refCount = 0;
            }
            // Passes null for id whatever was set on the builder, leaving id generation to
            // onCreate.
            return new ReferenceCount(null, refType, refCount, businessId, createdAt, updatedAt);
        }
    }
}
