-- The rows a new company database needs before the programs start, for Firebird and MySQL alike:
-- the domain codes the code looks up or joins, the root articles of the trees, the default
-- supplier ("us", vendor 1), currency, payment types, next article code, the web site (10) with
-- its till (10), one shop (11) with one till (TILL1, the TillUniqueName of example/configuration.tex),
-- one till operator and the web shop row. Codes whose group the code never names sit at the top
-- level (type 0), next to the groups.

-- domain groups (the editable ones are the roots of the back office's domain tree)
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (7, 'VAT Codes', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (13, 'Stock In Reasons', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (14, 'Stock Out Reasons', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (17, 'Till Operator Status', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (18, 'Carriage Bands', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (19, 'Carriage Regions', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (26, 'Order Types', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (29, 'No Sale Reasons', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (30, 'No Sale Reason Values', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (31, 'Discount Types', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (32, 'Discount Reasons', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (33, 'Discount Reason Types', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (34, 'Denominations', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (39, 'Order Line Status', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (40, 'Site Types', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (41, 'Site Classifications', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (42, 'Site Classification Types', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (43, 'Site Regions', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (46, 'Transaction Sub Types', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (48, 'Brands', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (49, 'Price Change Notification', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (53, 'Price Points', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (57, 'Global Till Settings', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (58, 'Selling Brands', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (70, 'Price Groups', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (80, 'Channel Attributes', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (86, 'Carriers', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (87, 'Yes / No', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (100000, 'Order Tracking', 0);

-- VAT codes (domain_value is the rate in percent; 1061 is the standard rate)
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id, domain_value) VALUES (1060, 'T0 Zero Rated', 7, 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id, domain_value) VALUES (1061, 'T1 Standard Rate', 7, 20);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id, domain_value) VALUES (1067, 'T7 Exempt', 7, 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id, domain_value) VALUES (1069, 'T9 Outside the Scope', 7, 0);

-- stock movement reasons: 13 adds to stock, 14 takes from it
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1119, 'Incremental Stock Take', 13);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1120, 'Purchase', 13);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1121, 'Customer Return', 13);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1122, 'Vendor Replacement', 13);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1123, 'Stock Take', 13);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1124, 'Inter Site', 13);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1126, 'Approbation', 13);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1127, 'Correction', 13);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1128, 'Store Damages', 13);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1129, 'Customer Damages', 13);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1130, 'Sale', 14);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1131, 'Waste', 14);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1132, 'Return to Vendor', 14);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1133, 'Vendor Replacement', 14);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1134, 'Stock Take', 14);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1135, 'Inter Site', 14);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1136, 'Approbation', 14);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1137, 'Correction', 14);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1138, 'Store Damages', 14);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1139, 'Customer Damages', 14);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1140, 'Theft', 14);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1141, 'Damaged on Delivery', 14);

INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1170, 'Staff', 17);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1171, 'Left', 17);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1500, 'Default Band', 18);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1200, 'UK Mainland', 19);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1203, 'Worldwide', 19);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (5050, 'Sell In Stock Only', 26);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (5051, 'Sell Out Of Stock', 26);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (5052, 'Enquiries Only', 26);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (5053, 'Enquiries Only, Hide Price', 26);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (5054, 'Do Not Display', 26);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id, domain_value) VALUES (5200, 'Other Withdrawal', 29, 5251);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id, domain_value) VALUES (5201, 'Other Deposit', 29, 5252);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id, domain_value) VALUES (5202, 'Start of Day', 29, 5250);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id, domain_value) VALUES (5203, 'End of Day', 29, 5250);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id, domain_value) VALUES (5204, 'Cash Pickup', 29, 5251);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id, domain_value) VALUES (5205, 'Cash Drop Off', 29, 5252);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (5250, 'No Amount', 30);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (5251, 'Withdraw Amount', 30);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (5252, 'Deposit Amount', 30);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (5260, 'Scheme', 31);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (5261, 'Percentage', 31);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (5262, 'Monetary', 31);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (5263, 'Price Override', 31);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id, domain_type_domain_id1) VALUES (5300, 'Other', 32, 5352);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id, domain_type_domain_id1) VALUES (5301, 'Customer Loyalty', 32, 5352);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (5350, 'Fixed', 33);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (5351, 'Variable', 33);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (5352, 'Both', 33);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (5900, 'Require Order', 39);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (5905, 'Order Placed', 39);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (5910, 'Stock Allocated', 39);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (5920, 'Picked', 39);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (5930, 'Packed', 39);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (5940, 'Despatched', 39);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (6000, 'Physical', 40);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (6010, 'Web Site', 40);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (6020, 'Physical HQ', 40);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (6050, 'Allow Sales', 40);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (6060, 'Stock Allocations for Back Orders Only', 40);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (6070, 'Stock Allocations Always', 40);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (6100, 'Fulfilment Location', 41);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (6150, 'Primary', 42);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (6160, 'Secondary', 42);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (2200, 'Personal Shopping Template', 46);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (2210, 'Personal Shopping', 46);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (2230, 'Stock Transfer', 46);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (2240, 'Stock Transfer Request', 46);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id, domain_value) VALUES (7800, 'Max Percentage Discount Allowed', 57, 100);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id, domain_value2) VALUES (7801, 'Use Fulfilment Locking Service', 57, 'N');
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id, domain_value2) VALUES (7802, 'Allow Operator To Price Products From BlackBox', 57, 'N');
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id, domain_value2) VALUES (7803, 'Despatch Over Counter Part Payments', 57, 'N');
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id, domain_value2) VALUES (7804, 'Do Not Download Non Connect Channel Orders', 57, 'N');
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id, domain_value2) VALUES (7806, 'Sort Bin Location Code On PO Documents', 57, 'N');
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (7950, 'Yes', 87);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (7951, 'No', 87);
-- an order's stages (100000): its status is the stage of highest domain_value
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id, domain_value) VALUES (100110, 'Shopping Basket Created', 100000, 110);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id, domain_value) VALUES (100120, 'Submitted For Payment', 100000, 120);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id, domain_value) VALUES (100130, 'Payment Authorised', 100000, 130);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id, domain_value) VALUES (100135, 'Payment Cancelled', 100000, 135);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id, domain_value) VALUES (100137, 'Stock Allocated', 100000, 137);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id, domain_value) VALUES (100140, 'Picked', 100000, 140);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id, domain_value) VALUES (100145, 'Packed', 100000, 145);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id, domain_value) VALUES (100146, 'Goods Despatched', 100000, 146);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id, domain_value) VALUES (100147, 'Goods Received', 100000, 147);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id, domain_value) VALUES (100150, 'Despatched', 100000, 150);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id, domain_value) VALUES (100160, 'Cancelled', 100000, 160);

-- codes whose group id the code never names
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1000, 'Sale', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1001, 'Return', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1002, 'Narrative Only', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1003, 'Purchase', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1010, 'Standard Article', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1011, 'Credit Voucher', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1012, 'Correction Bin', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1013, 'Classification', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1014, 'Classification Archive', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1015, 'Article Set', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1016, 'Options', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1017, 'Image Set', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1018, 'Image', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1020, 'Standard Voucher', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1021, 'Discount Scheme Voucher', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1022, 'Loyalty Points Voucher', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1030, 'Till Sale', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1031, 'Till Consolidation', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1032, 'Web Sale', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1035, 'Purchase Order', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1040, 'Discount Percentage', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1041, 'Money Off Next Purchase', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1042, 'Get N Free', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1043, 'Fixed Price', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1080, 'Article Based Scheme', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1081, 'Transaction Based Scheme', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1082, 'Range Based Scheme', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1090, 'Always Active', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1091, 'Article Quantity', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1092, 'Transaction Price', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1093, 'Promotional Code', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1094, 'Promotional Code Once Only', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1100, 'Show On Receipt', 0);
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id) VALUES (1101, 'Do Not Show On Receipt', 0);

-- the company profile settings (52; a site's or till's profile_domain_id overrides them): no virtual
-- head office, so the interconnect host's download (SP_LOGS_TO_ACTION) sends a shop the company's rows
INSERT INTO domain_data (domain_id, domain_description, domain_type_domain_id, domain_value) VALUES (5210, 'Use Virtual Head Office', 52, 0);

-- organisation: the web site and its till are 10 (Site.DEFAULT_INTERNET_SITE_ID, Till.WEBSITE_TILL_ID),
-- the shop 11 is the web site's fulfilment site
INSERT INTO currency (currency_id, description, exchange_rate, symbol, currency_code, abbreviation) VALUES (1, 'Pounds Sterling', 1, 'GBP', 'GBP', 'GBP');
INSERT INTO site (site_id, site_name, site_code, site_type_domain_id, sync_level) VALUES (10, 'Web Site', 'WEB', 6010, 1);
INSERT INTO site (site_id, site_name, site_code, site_type_domain_id, sync_level) VALUES (11, 'Shop', 'SHOP', 6000, 1);
INSERT INTO site_clsfn (site_clsfn_id, site_id1, site_id2, site_clsfn_domain_id, site_type_domain_id) VALUES (1, 10, 11, 6100, 6150);
INSERT INTO till (till_id, till_name, site_id) VALUES (10, 'WEB', 10);
INSERT INTO till (till_id, till_name, site_id) VALUES (11, 'TILL1', 11);
INSERT INTO till_operator (till_operator_id, till_operator_name, nickname, site_id, status_domain_id) VALUES (1, 'Manager', 'MGR', 11, 1170);
INSERT INTO payment_type (payment_type_id, payment_type_description, change_given, drawer_kick_required, allow_zero_payment) VALUES (1, 'Cash', 1, 1, 0);
INSERT INTO payment_type (payment_type_id, payment_type_description, change_given, drawer_kick_required, allow_zero_payment) VALUES (2, 'Cheque', 0, 1, 0);
INSERT INTO payment_type (payment_type_id, payment_type_description, change_given, drawer_kick_required, allow_zero_payment) VALUES (3, 'Card', 0, 0, 0);
INSERT INTO payment_type (payment_type_id, payment_type_description, change_given, drawer_kick_required, allow_zero_payment) VALUES (4, 'Voucher', 0, 0, 1);
INSERT INTO payment_type (payment_type_id, payment_type_description, change_given, drawer_kick_required, allow_zero_payment) VALUES (5, 'On Account', 0, 0, 1);
INSERT INTO payment_type (payment_type_id, payment_type_description, change_given, drawer_kick_required, allow_zero_payment) VALUES (6, 'PayPal', 0, 0, 0);
INSERT INTO vendor (vendor_id, vendor_code, vendor_description, vat_code_domain_id) VALUES (1, 'US', 'Our Company', 1061);
INSERT INTO next_code (next_code_id, next_code) VALUES (1, 'AA0001');
-- 2: the customers' account references (Customer.addCustomerAndAddresses)
INSERT INTO next_code (next_code_id, next_code) VALUES (2, 'AC0001');

-- the fixed articles below id 100 (VendorArticle.DEFAULT_*): tree roots 1 (active stock), 2 (web
-- brochure) and 9 (web shop), the holding bays, till consolidation and the gift voucher
INSERT INTO article (article_id, article_type_domain_id, carriage_band_domain_id) VALUES (1, 1013, 1500);
INSERT INTO article (article_id, article_type_domain_id, carriage_band_domain_id) VALUES (2, 1013, 1500);
INSERT INTO article (article_id, article_type_domain_id, carriage_band_domain_id) VALUES (3, 1013, 1500);
INSERT INTO article (article_id, article_type_domain_id, carriage_band_domain_id) VALUES (4, 1013, 1500);
INSERT INTO article (article_id, article_type_domain_id, carriage_band_domain_id) VALUES (5, 1013, 1500);
INSERT INTO article (article_id, article_type_domain_id, carriage_band_domain_id) VALUES (6, 1011, 1500);
INSERT INTO article (article_id, article_type_domain_id, carriage_band_domain_id) VALUES (9, 1013, 1500);
INSERT INTO vendor_article (vendor_article_id, vendor_id, article_id, vendor_article_code, description, short_description, vat_code_domain_id, preferred_vendor_article_id, price, order_type_domain_id) VALUES (1, 1, 1, 'ACTIVE', 'Active Stock', 'Active Stock', 1060, 1, 0, 5050);
INSERT INTO vendor_article (vendor_article_id, vendor_id, article_id, vendor_article_code, description, short_description, vat_code_domain_id, preferred_vendor_article_id, price, order_type_domain_id) VALUES (2, 1, 2, 'WEB', 'Web Brochure', 'Web Brochure', 1060, 2, 0, 5050);
INSERT INTO vendor_article (vendor_article_id, vendor_id, article_id, vendor_article_code, description, short_description, vat_code_domain_id, preferred_vendor_article_id, price, order_type_domain_id) VALUES (3, 1, 3, 'HOLDING', 'Holding Bay', 'Holding Bay', 1060, 3, 0, 5050);
INSERT INTO vendor_article (vendor_article_id, vendor_id, article_id, vendor_article_code, description, short_description, vat_code_domain_id, preferred_vendor_article_id, price, order_type_domain_id) VALUES (4, 1, 4, 'WEBHOLDING', 'Internet Holding Bay', 'Internet Holding Bay', 1060, 4, 0, 5050);
INSERT INTO vendor_article (vendor_article_id, vendor_id, article_id, vendor_article_code, description, short_description, vat_code_domain_id, preferred_vendor_article_id, price, order_type_domain_id) VALUES (5, 1, 5, 'CONSOLIDATION', 'Till Consolidation', 'Till Consolidation', 1060, 5, 0, 5050);
INSERT INTO vendor_article (vendor_article_id, vendor_id, article_id, vendor_article_code, description, short_description, vat_code_domain_id, preferred_vendor_article_id, price, order_type_domain_id) VALUES (6, 1, 6, 'VOUCHER', 'Gift Voucher', 'Gift Voucher', 1060, 6, 0, 5051);
INSERT INTO vendor_article (vendor_article_id, vendor_id, article_id, vendor_article_code, description, short_description, vat_code_domain_id, preferred_vendor_article_id, price, order_type_domain_id) VALUES (9, 1, 9, 'WEBSHOP', 'Web Shop', 'Web Shop', 1060, 9, 0, 5050);
-- the web shop (9), where the stock importer files its website categories, under the web brochure
-- (2) that the upload and the web shop walk
INSERT INTO vendor_article_clsfn (vendor_article_clsfn_id, vendor_article_id1, vendor_article_id2) VALUES (1, 2, 9);

-- the web shop, its database on this machine (db/create-mysql.sh obvanex_web), and the settings the
-- shop reads from this row, which Upload to Website sends: the demo payment provider, shoppers may
-- browse and buy without an account approval
INSERT INTO website (website_id, description, website_url, db_ip_address, db_name, db_user_name, db_pool_size, payment_status_domain_id,
  website_title, carriage_mode, code_to_use_as_primary_code, show_out_of_stock_items, website_mode,
  num_stock_items_across, num_stock_items_down, root_vendor_article_id, epayment_services_provider, default_customer_access,
  customer_access_after_reg, email_to_customers_from, email_to_customers_bcc, show_categories_on_homepage, carriage_paid_order_value)
VALUES (1, 'Web Shop', 'http://localhost:8080/', 'localhost', 'obvanex_web', 'obvanex', 5, 0, 'Web Shop', 'B', 'A', 1, 'R', 3, 4, 2,
  'demo', 'F', 'F', 'shop@localhost', 'orders@localhost', 1, 50);
