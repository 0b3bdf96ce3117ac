/*
 * Bundles the user levels, a list of TransactionPerformanceDTO entries and the sortBy string into
 * one JSON response bean. sortBy is stored as given and is not checked against the list, so the
 * order of the list is whatever the caller produced.
 */
package com.peltanor.metrics.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Response DTO for slowest transactions analysis.
 * Contains the user levels, a list of transaction performance metrics
 * and the sort criterion used.
 */
public class SlowestTransactionsResponseDTO {

    @JsonProperty("userLevels")
    private List<Integer> userLevels;

    @JsonProperty("transactions")
    private List<TransactionPerformanceDTO> transactions;

    @JsonProperty("sortBy")
    private String sortBy;

    public SlowestTransactionsResponseDTO() {
    }

    /**
     * The lists are kept by reference, not copied, and sortBy may be null.
     */
    public SlowestTransactionsResponseDTO(List<Integer> userLevels, List<TransactionPerformanceDTO> transactions, String sortBy) {
        this.userLevels = userLevels;
        this.transactions = transactions;
        this.sortBy = sortBy;
    }

    public List<Integer> getUserLevels() {
        return userLevels;
    }

    public void setUserLevels(List<Integer> userLevels) {
        this.userLevels = userLevels;
    }

    public List<TransactionPerformanceDTO> getTransactions() {
        return transactions;
    }

    public void setTransactions(List<TransactionPerformanceDTO> transactions) {
        this.transactions = transactions;
    }

    public String getSortBy() {
        return sortBy;
    }

    public void setSortBy(String sortBy) {
        this.sortBy = sortBy;
    }

    @Override
    public String toString() {
        // Reports the list sizes rather than their contents, with null counted as 0, and quotes
        // sortBy, so a null sortBy appears as sortBy='null'.
        return "SlowestTransactionsResponseDTO{" +
            "userLevels=" + (userLevels != null ? userLevels.size() : 0) + " levels" +
            ", transactions=" + (transactions != null ? transactions.size() : 0) + " transactions" +
            ", sortBy='" + sortBy + '\'' +
            '}';
    }
}
