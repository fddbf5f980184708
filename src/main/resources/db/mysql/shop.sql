-- A small web shop on the web database (after schema.sql and seed.sql): its settings in the
-- website row (the demo payment provider, shoppers may browse and buy without an account
-- approval) and a catalogue under the web brochure root 2: two categories, four products with
-- prices, VAT codes and stock (one sold out, two zero rated), one with a picture and a full text; the countries of the address forms.
--   mysql -uobvanex -pobvanex obvanex_web < src/main/resources/db/mysql/shop.sql
UPDATE website SET epayment_services_provider = 'demo', default_customer_access = 'F', customer_access_after_reg = 'F',
  email_to_customers_from = 'shop@localhost', email_to_customers_bcc = 'orders@localhost', show_categories_on_homepage = 1,
  carriage_paid_order_value = 50, website_url = 'http://localhost:8080/index.jsp' WHERE website_id = 1;

-- categories (article type 1013) and products (1010)
INSERT INTO article (article_id, article_type_domain_id, carriage_band_domain_id) VALUES (101, 1013, 1500);
INSERT INTO article (article_id, article_type_domain_id, carriage_band_domain_id) VALUES (102, 1013, 1500);
-- the blue mug's picture, an 8x8 PNG
INSERT INTO blob_storage (blob_storage_id, blob_item, created_on) VALUES (1, 0x89504E470D0A1A0A0000000D49484452000000080000000808020000004B6D29DC0000001349444154785E63D00838811531600A0D6609001A99500185CA2FD50000000049454E44AE426082, CURRENT_TIMESTAMP);
-- its full text (a product with a picture and a full text goes into the shop's product feeds)
INSERT INTO blob_storage (blob_storage_id, blob_item, created_on) VALUES (2, 'A blue stoneware mug that holds 300ml.', CURRENT_TIMESTAMP);
INSERT INTO article (article_id, article_type_domain_id, carriage_band_domain_id, weight, picture_blob_storage_id, full_text_blob_storage_id) VALUES (201, 1010, 1500, 0.4, 1, 2);
INSERT INTO article (article_id, article_type_domain_id, carriage_band_domain_id, weight) VALUES (202, 1010, 1500, 0.4);
INSERT INTO article (article_id, article_type_domain_id, carriage_band_domain_id, weight) VALUES (203, 1010, 1500, 0.1);
INSERT INTO article (article_id, article_type_domain_id, carriage_band_domain_id, weight) VALUES (204, 1010, 1500, 0.1);
INSERT INTO vendor_article (vendor_article_id, vendor_id, article_id, vendor_article_code, description, short_description, vat_code_domain_id, preferred_vendor_article_id, price, order_type_domain_id, quantity)
  VALUES (101, 1, 101, 'MUGS', 'Mugs', 'Mugs', 1061, 101, NULL, 5050, 0);
INSERT INTO vendor_article (vendor_article_id, vendor_id, article_id, vendor_article_code, description, short_description, vat_code_domain_id, preferred_vendor_article_id, price, order_type_domain_id, quantity)
  VALUES (102, 1, 102, 'TEAS', 'Teas', 'Teas', 1060, 102, NULL, 5050, 0);
INSERT INTO vendor_article (vendor_article_id, vendor_id, article_id, vendor_article_code, description, short_description, vat_code_domain_id, preferred_vendor_article_id, rrp, price, order_type_domain_id, quantity, barcode)
  VALUES (201, 1, 201, 'MUG-BLUE', 'A blue stoneware mug, 300ml.', 'Blue Mug', 1061, 201, 10.00, 8.50, 5050, 10, '5000000000201');
INSERT INTO vendor_article (vendor_article_id, vendor_id, article_id, vendor_article_code, description, short_description, vat_code_domain_id, preferred_vendor_article_id, rrp, price, order_type_domain_id, quantity, barcode)
  VALUES (202, 1, 202, 'MUG-RED', 'A red stoneware mug, 300ml.', 'Red Mug', 1061, 202, 10.00, 9.00, 5050, 0, '5000000000202');
INSERT INTO vendor_article (vendor_article_id, vendor_id, article_id, vendor_article_code, description, short_description, vat_code_domain_id, preferred_vendor_article_id, rrp, price, order_type_domain_id, quantity, barcode)
  VALUES (203, 1, 203, 'TEA-GREEN', 'Loose green tea, 100g.', 'Green Tea', 1060, 203, 4.00, 4.00, 5050, 25, '5000000000203');
INSERT INTO vendor_article (vendor_article_id, vendor_id, article_id, vendor_article_code, description, short_description, vat_code_domain_id, preferred_vendor_article_id, rrp, price, order_type_domain_id, quantity, barcode)
  VALUES (204, 1, 204, 'TEA-BLACK', 'Loose black tea, 100g.', 'Black Tea', 1060, 204, 3.50, 3.50, 5050, 25, '5000000000204');

-- the tree: root 2 > categories > products
INSERT INTO vendor_article_clsfn (vendor_article_clsfn_id, vendor_article_id1, vendor_article_id2) VALUES (101, 2, 101);
INSERT INTO vendor_article_clsfn (vendor_article_clsfn_id, vendor_article_id1, vendor_article_id2) VALUES (102, 2, 102);
INSERT INTO vendor_article_clsfn (vendor_article_clsfn_id, vendor_article_id1, vendor_article_id2) VALUES (201, 101, 201);
INSERT INTO vendor_article_clsfn (vendor_article_clsfn_id, vendor_article_id1, vendor_article_id2) VALUES (202, 101, 202);
INSERT INTO vendor_article_clsfn (vendor_article_clsfn_id, vendor_article_id1, vendor_article_id2) VALUES (203, 102, 203);
INSERT INTO vendor_article_clsfn (vendor_article_clsfn_id, vendor_article_id1, vendor_article_id2) VALUES (204, 102, 204);

-- the time of the upload that filled the catalogue: the shop builds its indexes at its next start
INSERT INTO last_upload (updated_on, created_by) VALUES (CURRENT_TIMESTAMP, 'upload');

-- the countries the address forms offer (read at start by CountryCode: name, 2 and 3 letter codes, number)
INSERT INTO country_index (description, iso_code_alpha_1, iso_code_alpha_2, iso_code_numeric) VALUES ('United Kingdom', 'GB', 'GBR', '826');
INSERT INTO country_index (description, iso_code_alpha_1, iso_code_alpha_2, iso_code_numeric) VALUES ('Ireland', 'IE', 'IRL', '372');
INSERT INTO country_index (description, iso_code_alpha_1, iso_code_alpha_2, iso_code_numeric) VALUES ('France', 'FR', 'FRA', '250');
INSERT INTO country_index (description, iso_code_alpha_1, iso_code_alpha_2, iso_code_numeric) VALUES ('Germany', 'DE', 'DEU', '276');
