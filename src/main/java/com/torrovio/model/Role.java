/*
 * Maps a business-scoped role row in roles, whose name carries the plain role name and a business
 * id joined by the last '#', for example "admin#1". getCleanName and extractBusinessIdFromName
 * each split name at that '#', and isForBusiness combines the parsed suffix with the business_id
 * column. Builder-built roles default to guard "web", non-default and non-service-staff, with an
 * empty role-assignment list.
 */
package com.torrovio.model;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * 角色实体类 - 映射 roles 表
 * 
 * 核心功能：
 * 1. 定义系统角色（如 superadmin, admin, cashier 等）
 * 2. is_service_staff 标识服务人员角色
 * 3. 支持企业级角色管理（business_id）
 * 
 * 角色名称格式：角色名#业务ID
 */
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "roles")
@Data
@Builder
@ToString
public class Role {

    @Id
    @Builder.Default
    @Column(name = "id")
    private Long id = null;

    /**
     * 角色名称 - 命名格式：角色名#业务ID
     * 
     * 命名格式：如 "admin#1", "cashier#2" 表示角色名#业务ID
     */
    @Column(name = "name", nullable = false, length = 191)
    private String name;

    @Column(name = "guard_name", nullable = false, length = 191)
    @Builder.Default
    private String guardName = "web";

    @Column(name = "business_id", nullable = false)
    private Long businessId;

    /**
     * 是否为默认角色
     */
    @Column(name = "is_default", nullable = false)
    @Builder.Default
    private Boolean isDefault = false;

    /**
     * 是否为服务人员角色
     */
    @Column(name = "is_service_staff", nullable = false)
    @Builder.Default
    private Boolean isServiceStaff = false;

    @Column(name = "created_at")
    private LocalDateTime createdAt;

    @Column(name = "updated_at")
    private LocalDateTime updatedAt;

    /**
     * 角色-模型关联（一对多）
     */
    @OneToMany(mappedBy = "role", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    @Builder.Default
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private List<ModelHasRole> modelHasRoles = new ArrayList<>();

    // ==================== 角色常量定义 ====================

    /**
     * 超级管理员角色
     */
    public static final String ROLE_SUPER_ADMIN = "superadmin";

    /**
     * 管理员角色
     */
    public static final String ROLE_ADMIN = "admin";

    /**
     * 收银员角色
     */
    public static final String ROLE_CASHIER = "cashier";

    /**
     * 经理角色
     */
    public static final String ROLE_MANAGER = "manager";

    /**
     * 普通员工角色
     */
    public static final String ROLE_STAFF = "staff";

    /**
     * 客户角色
     */
    public static final String ROLE_CUSTOMER = "customer";

    /**
     * 供应商角色
     */
    public static final String ROLE_SUPPLIER = "supplier";

    // ==================== 业务逻辑方法 ====================

    /**
     * 获取原始角色名（去掉业务ID后缀）
     */
    public String getCleanName() {
        // A null name yields null here and in extractBusinessIdFromName rather than throwing.
        if (name == null) {
            return null;
        }
        // lastIndexOf lets the role part itself contain '#', so "a#b#3" gives "a#b"; a '#' at
        // index 0, as in "#3", is not treated as a separator and the name is returned whole.
        int hashIndex = name.lastIndexOf('#');
        if (hashIndex > 0) {
            return name.substring(0, hashIndex);
        }
        return name;
    }
    
    /**
     * 从 name 字段中提取 business_id
     * 
     * @return 业务ID，如果没有则返回 null
     */
    public Long extractBusinessIdFromName() {
        if (name == null) {
            return null;
        }
        int hashIndex = name.lastIndexOf('#');
        // Requires at least one character on each side of the last '#': "cashier#12" gives 12,
        // "admin#" gives null, and a non-numeric suffix like "admin#x" gives null via the caught
        // exception.
        if (hashIndex > 0 && hashIndex < name.length() - 1) {
            try {
                return Long.parseLong(name.substring(hashIndex + 1));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
    
    /**
     * 检查角色是否属于指定的业务
     * 
     * @param businessId 业务ID
     * @return true 如果角色属于该业务
     */
    public boolean isForBusiness(Long businessId) {
        Long extractedId = extractBusinessIdFromName();
        // True only when the name suffix, the argument and the businessId column all match; a null
        // argument returns false at extractedId.equals before businessId.equals is reached, and
        // "admin#1" with column value 2 returns false even for argument 1.
        return extractedId != null && extractedId.equals(businessId) && businessId.equals(this.businessId);
    }
}
