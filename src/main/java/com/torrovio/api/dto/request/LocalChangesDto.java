/*
 * Gathers local entities of eight kinds into DTO lists for one outgoing payload. Each entity-typed
 * setter builds a fresh list by converting every element through the matching DTO factory and
 * returns this, so calls chain, as in new LocalChangesDto().setBrands(b).setProducts(p).
 * getTotalRecords then sums the sizes of all eight lists. The no-argument constructor starts every
 * list empty, so kinds never set count as zero.
 */
package com.torrovio.api.dto.request;

import com.torrovio.model.Brand;
import com.torrovio.model.Category;
import com.torrovio.model.Contact;
import com.torrovio.model.Product;
import com.torrovio.model.RestaurantTable;
import com.torrovio.model.Terminal;
import com.torrovio.model.Transaction;
import com.torrovio.model.VariationLocationDetail;
import com.torrovio.model.dto.api.BrandDto;
import com.torrovio.model.dto.api.CategoryDto;
import com.torrovio.model.dto.api.ContactDto;
import com.torrovio.model.dto.api.ProductDto;
import com.torrovio.model.dto.api.RestaurantTableDto;
import com.torrovio.model.dto.api.TerminalDto;
import com.torrovio.model.dto.api.TransactionDto;
import com.torrovio.model.dto.api.VariationLocationDetailDto;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

@Data
public class LocalChangesDto {
    List<BrandDto> brands;
    List<CategoryDto> categories;
    List<ContactDto> contacts;
    List<TerminalDto> terminals;
    List<RestaurantTableDto> restaurantTables;
    List<ProductDto> products;
    List<TransactionDto> transactions;
    List<VariationLocationDetailDto> vld;

    //  Methods to convert from entities to DTOs and set lists
    public LocalChangesDto setBrands(List<Brand> brandsData) {
        this.brands = new ArrayList<>();
        for (Brand brand : brandsData) {
            this.brands.add(BrandDto.fromEntity(brand));
        }
        return this;
    }

    public LocalChangesDto setCategories(List<Category> categoriesData) {
        this.categories = new ArrayList<>();
        for (Category category : categoriesData) {
            this.categories.add(CategoryDto.fromEntity(category));
        }
        return this;
    }

    public LocalChangesDto setContacts(List<Contact> contactsData) {
        this.contacts = new ArrayList<>();
        for (Contact contact : contactsData) {
            this.contacts.add(ContactDto.fromEntity(contact));
        }
        return this;
    }

    public LocalChangesDto setTerminals(List<Terminal> terminalsData) {
        this.terminals = new ArrayList<>();
        for (Terminal terminal : terminalsData) {
            this.terminals.add(TerminalDto.fromEntity(terminal));
        }
        return this;
    }

    public LocalChangesDto setRestaurantTables(List<RestaurantTable> restaurantTablesData) {
        this.restaurantTables = new ArrayList<>();
        for (RestaurantTable restaurantTable : restaurantTablesData) {
            this.restaurantTables.add(RestaurantTableDto.fromEntity(restaurantTable));
        }
        return this;
    }

    /**
     * Unlike the other setters, products go through fromEntityWithDetails instead of fromEntity.
     */
    public LocalChangesDto setProducts(List<Product> productsData) {
        this.products = new ArrayList<>();
        for (Product product : productsData) {
            this.products.add(ProductDto.fromEntityWithDetails(product));
        }
        return this;
    }

    public LocalChangesDto setTransactions(List<Transaction> transactionsData) {
        this.transactions = new ArrayList<>();
        for (Transaction transaction : transactionsData) {
            this.transactions.add(TransactionDto.fromEntity(transaction));
        }
        return this;
    }

    /**
     * Fills the field named vld, whose name differs from this method's name.
     */
    public LocalChangesDto setVariationLocationDetails(List<VariationLocationDetail> vldData) {
        this.vld = new ArrayList<>();
        for (VariationLocationDetail vld : vldData) {
            this.vld.add(VariationLocationDetailDto.fromEntity(vld));
        }
        return this;
    }

    /**
     * Sum of the eight list sizes: for example, 2 brands, 3 products and 1 transaction with the
     * rest empty gives 6. Every list must be non-null here, since size() is called on each.
     */
    public int getTotalRecords() {
        return brands.size() + categories.size() + contacts.size() +
                terminals.size() + restaurantTables.size() + products.size() +
                vld.size() + transactions.size();
    }


    /**
     * Starts all eight lists empty, so getTotalRecords returns 0 and no setter has to be called
     * first.
     */
    public LocalChangesDto() {
        this.brands = new ArrayList<>();
        this.categories = new ArrayList<>();
        this.contacts = new ArrayList<>();
        this.terminals = new ArrayList<>();
        this.restaurantTables = new ArrayList<>();
        this.products = new ArrayList<>();
        this.transactions = new ArrayList<>();
        this.vld = new ArrayList<>();
    }

    /**
     * Keeps the given lists by reference, so later changes to them show up here. A null argument
     * stays null and would make getTotalRecords throw.
     */
    public LocalChangesDto(List<BrandDto> brands, List<CategoryDto> categories, List<ContactDto> contacts,
                           List<TerminalDto> terminals, List<RestaurantTableDto> restaurantTables, List<ProductDto> products,
                           List<TransactionDto> transactions, List<VariationLocationDetailDto> vld) {
        this.brands = brands;
        this.categories = categories;
        this.contacts = contacts;
        this.terminals = terminals;
        this.restaurantTables = restaurantTables;
        this.products = products;
        this.transactions = transactions;
        this.vld = vld;
    }


}
