/*
 * Carries a user row from its JSON form, with snake_case names for multiword fields, into the User
 * entity; conversion goes only in that direction. toEntity overwrites every field of a given or
 * new User and supplies a default only for allow_login. getName builds a display string from the
 * three name parts and is not a stored field.
 */
package com.torrovio.model.dto.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torrovio.model.User;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * DTO for {@link com.torrovio.model.User}; the server sends the BCrypt password hash and the PIN.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserDto {

    private Long id;

    @JsonProperty("user_type")
    private String userType;

    private String surname;

    @JsonProperty("first_name")
    private String firstName;

    @JsonProperty("last_name")
    private String lastName;

    private String username;

    private String email;

    /**
     * Holds the password hash exactly as received; toEntity copies it unchanged, and no hashing
     * happens here.
     */
    private String password;

    private String pin;

    private String language;

    @JsonProperty("contact_no")
    private String contactNo;

    @JsonProperty("business_id")
    private Long businessId;

    @JsonProperty("allow_login")
    private Boolean allowLogin;

    private String status;

    @JsonProperty("deleted_at")
    private LocalDateTime deletedAt;

    @JsonProperty("created_at")
    private LocalDateTime createdAt;

    @JsonProperty("updated_at")
    private LocalDateTime updatedAt;

    /**
     * Surname, first and last name joined by spaces, for logs.
     */
    public String getName() {
        // Null and blank parts are skipped, so no double spaces appear. For example, surname null,
        // first "First" and last "Last" gives "First Last", and when every part is missing the
        // result is an empty string. As a public getter, it is also written out by Jackson as a
        // name property when this DTO is serialized.
        return Stream.of(surname, firstName, lastName)
                .filter(s -> s != null && !s.isBlank())
                .collect(Collectors.joining(" "));
    }

    /**
     * Fills the given user, or a new one when null. A missing allow_login counts as allowed.
     */
    public User toEntity(User entity) {
        if (entity == null) {
            entity = new User();
        }
        entity.setId(id);
        entity.setUserType(userType);
        entity.setSurname(surname);
        entity.setFirstName(firstName);
        entity.setLastName(lastName);
        entity.setUsername(username);
        entity.setEmail(email);
        entity.setPassword(password);
        entity.setPin(pin);
        entity.setLanguage(language);
        entity.setContactNo(contactNo);
        entity.setBusinessId(businessId);
        // An absent allow_login is stored as true, so only an explicit false from the server
        // blocks sign-in; a DTO holding false stays false.
        entity.setAllowLogin(allowLogin != null ? allowLogin : Boolean.TRUE);
        entity.setStatus(status);
        entity.setDeletedAt(deletedAt);
        entity.setCreatedAt(createdAt);
        entity.setUpdatedAt(updatedAt);
        return entity;
    }
}
