// Starts the three stand-ins (back office, M-Pesa billing, KRA eTIMS) on localhost for a manual run.
package com.torrovio.stubs;

/**
 * Args: [backOfficePort billingPort etimsPort], defaults 8081 8082 8083. Runs until killed.
 */
public class StubServers {

    public static final String ETIMS_CLIENT_ID = "pos-client";
    public static final String ETIMS_CLIENT_SECRET = "pos-secret";
    public static final String ETIMS_TIN = "P051234567X";

    public static void main(String[] args) throws Exception {
        int[] ports = {8081, 8082, 8083};
        for (int i = 0; i < Math.min(args.length, 3); i++) {
            ports[i] = Integer.parseInt(args[i]);
        }
        BackOfficeStub backOffice = new BackOfficeStub(ports[0]);
        BillingStub billing = new BillingStub(ports[1]);
        EtimsStub etims = new EtimsStub(ports[2], ETIMS_CLIENT_ID, ETIMS_CLIENT_SECRET, ETIMS_TIN);
        System.out.println("pos.api.base-url=" + backOffice.baseUrl());
        System.out.println("pos.billing.base-url=" + billing.baseUrl());
        System.out.println("etims.api.base-url=" + etims.baseUrl());
        System.out.println("etims.api.client-id=" + ETIMS_CLIENT_ID);
        System.out.println("etims.api.client-secret=" + ETIMS_CLIENT_SECRET);
        System.out.println("etims.api.tin=" + ETIMS_TIN);
    }
}
