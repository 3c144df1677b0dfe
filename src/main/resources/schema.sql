-- Sequences read by IdGenerator for rows created on this machine. They start far above the ids
-- that the back office hands out, so that locally created rows never take a synced row's id.
CREATE SEQUENCE IF NOT EXISTS products_id_seq START WITH 1000000000;
CREATE SEQUENCE IF NOT EXISTS product_variations_id_seq START WITH 1000000000;
CREATE SEQUENCE IF NOT EXISTS variations_id_seq START WITH 1000000000;
CREATE SEQUENCE IF NOT EXISTS brands_id_seq START WITH 1000000000;
CREATE SEQUENCE IF NOT EXISTS category_id_seq START WITH 1000000000;
CREATE SEQUENCE IF NOT EXISTS contacts_id_seq START WITH 1000000000;
CREATE SEQUENCE IF NOT EXISTS res_tables_id_seq START WITH 1000000000;
CREATE SEQUENCE IF NOT EXISTS terminals_id_seq START WITH 1000000000;
CREATE SEQUENCE IF NOT EXISTS transactions_id_seq START WITH 1000000000;
CREATE SEQUENCE IF NOT EXISTS transaction_lines_id_seq START WITH 1000000000;
CREATE SEQUENCE IF NOT EXISTS payments_id_seq START WITH 1000000000;
CREATE SEQUENCE IF NOT EXISTS referrence_counts_id_seq START WITH 1000000000;
CREATE SEQUENCE IF NOT EXISTS discounts_id_seq START WITH 1000000000;
CREATE SEQUENCE IF NOT EXISTS subscriptions_id_seq START WITH 1000000000;
-- eTIMS invoice numbers (ItaxService), kept across restarts so that a day's numbers never repeat
CREATE SEQUENCE IF NOT EXISTS etims_invoice_seq START WITH 1;
