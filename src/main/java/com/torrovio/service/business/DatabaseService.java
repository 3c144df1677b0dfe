/*
 * Gathers Spring Data repository beans into one service, so callers can reach any of them through
 * a single injected object instead of injecting each repository themselves. Every member is a
 * public, non-final field filled by field injection, so the fields stay null until the container
 * has built the bean, and an instance made with new keeps them all null. The class holds no logic
 * and no state of its own beyond these references, and callers read the fields directly because
 * there are no getters. Because the fields are public and mutable, any caller can reassign one,
 * and every other user of this shared singleton bean then sees that change.
 */
package com.torrovio.service.business;

import com.torrovio.repository.BrandRepository;
import com.torrovio.repository.BusinessLocationRepository;
import com.torrovio.repository.BusinessRepository;
import com.torrovio.repository.CategoryRepository;
import com.torrovio.repository.ContactRepository;
import com.torrovio.repository.CountryRepository;
import com.torrovio.repository.CurrencyRepository;
import com.torrovio.repository.DiscountRepository;
import com.torrovio.repository.DiscountVariationRepository;
import com.torrovio.repository.InvoiceLayoutRepository;
import com.torrovio.repository.InvoiceSchemeRepository;
import com.torrovio.repository.ModelHasRoleRepository;
import com.torrovio.repository.MpesaClientRepository;
import com.torrovio.repository.PackagePlanRepository;
import com.torrovio.repository.PrinterRepository;
import com.torrovio.repository.ProductModifierSetRepository;
import com.torrovio.repository.ProductRepository;
import com.torrovio.repository.ProductVariationRepository;
import com.torrovio.repository.RestaurantTableRepository;
import com.torrovio.repository.RoleRepository;
import com.torrovio.repository.SubscriptionRepository;
import com.torrovio.repository.SyncStatusRepository;
import com.torrovio.repository.TaxRateRepository;
import com.torrovio.repository.TerminalRepository;
import com.torrovio.repository.TransactionPaymentRepository;
import com.torrovio.repository.TransactionRepository;
import com.torrovio.repository.TransactionSellLineRepository;
import com.torrovio.repository.UnitRepository;
import com.torrovio.repository.UserRepository;
import com.torrovio.repository.VariationLocationDetailRepository;
import com.torrovio.repository.VariationRepository;
import com.torrovio.repository.VariationTemplateRepository;
import com.torrovio.repository.VariationValueTemplateRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DatabaseService {

    /**
     * Each field is set by the container after the object is constructed, so none of them can be
     * relied on inside a constructor.
     */
    @Autowired
    public ProductRepository productRepository;
    @Autowired
    public ContactRepository contactRepository;
    @Autowired
    public BusinessRepository businessRepository;
    @Autowired
    public TransactionRepository transactionRepository;
    @Autowired
    public CategoryRepository categoryRepository;
    @Autowired
    public RestaurantTableRepository restaurantTableRepository;
    @Autowired
    public TaxRateRepository taxRateRepository;
    @Autowired
    public SubscriptionRepository subscriptionRepository;
    @Autowired
    public PackagePlanRepository packagePlanRepository;
    @Autowired
    public UserRepository userRepository;
    @Autowired
    public CurrencyRepository currencyRepository;
    @Autowired
    public CountryRepository countryRepository;
    @Autowired
    public InvoiceLayoutRepository invoiceLayoutRepository;
    @Autowired
    public InvoiceSchemeRepository invoiceSchemeRepository;
    /**
     * The field name drops the Business prefix of its type, so callers reach business locations
     * through locationRepository.
     */
    @Autowired
    public BusinessLocationRepository locationRepository;
    /**
     * MpesaService also injects this repository type directly and uses it to pick the active
     * client for a business and location.
     */
    @Autowired
    public MpesaClientRepository mpesaClientRepository;
    @Autowired
    public TerminalRepository terminalRepository;
    @Autowired
    public PrinterRepository printerRepository;
    @Autowired
    public VariationTemplateRepository variationTemplateRepository;

    @Autowired
    public VariationValueTemplateRepository variationValueTemplateRepository;
    @Autowired
    public UnitRepository unitRepository;
    @Autowired
    public BrandRepository brandRepository;
    @Autowired
    public SyncStatusRepository syncStatusRepository;
    /**
     * DiscountService injects its own DiscountRepository for the active-discount queries instead
     * of going through this class.
     */
    @Autowired
    public DiscountRepository discountRepository;
    @Autowired
    public DiscountVariationRepository discountVariationRepository;
    @Autowired
    public TransactionSellLineRepository transactionSellLineRepository;
    @Autowired
    public TransactionPaymentRepository transactionPaymentRepository;
    /**
     * DiscountService also injects VariationRepository and ProductRepository separately and uses
     * them to batch-load variations and products by id when it recalculates a cart.
     */
    @Autowired
    public VariationRepository variationRepository;
    @Autowired
    public ProductVariationRepository productVariationRepository;
    @Autowired
    public ProductModifierSetRepository productModifierSetRepository;
    @Autowired
    public RoleRepository roleRepository;
    @Autowired
    public ModelHasRoleRepository modelHasRoleRepository;
    @Autowired
    public VariationLocationDetailRepository variationLocationDetailRepository;
}
