package com.torrovio.service.business;

import com.torrovio.model.Transaction;
import com.torrovio.repository.TransactionPaymentRepository;
import com.torrovio.repository.TransactionRepository;
import com.torrovio.repository.TransactionSellLineRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SaleService {

    @Autowired
    private TransactionRepository transactionRepository;

    @Autowired
    private TransactionSellLineRepository transactionSellLineRepository;

    @Autowired
    private TransactionPaymentRepository transactionPaymentRepository;

    @Autowired
    private ActivityLogService activityLogService;

    /**
     * Hard-deletes the transaction with its payments and sell lines and writes the reason to the
     * activity log. Nothing happens for an unknown id. The lines and payments are the instances
     * the transaction loaded eagerly.
     */
    @Transactional
    public void deleteTransaction(Long id, String reason) {
        // An unknown id returns without touching any table or the activity log.
        Transaction transaction = transactionRepository.findById(id).orElse(null);
        if (transaction == null) {
            return;
        }
        // deleteAll removes entity by entity through the persistence context. Payments and lines
        // go before the transaction row.
        transactionPaymentRepository.deleteAll(transactionPaymentRepository.findByTransactionId(id));
        transactionSellLineRepository.deleteAll(transactionSellLineRepository.findByTransactionId(id));
        transactionRepository.delete(transaction);
        // The log entry joins the same transaction: if saving it fails, the whole delete rolls
        // back. The invoice number is read from the loaded entity, which still holds it after
        // delete.
        activityLogService.logAuditActivity("TRANSACTION_DELETED", id,
                "Transaction " + transaction.getInvoiceNo() + " deleted: " + reason);
    }
}
