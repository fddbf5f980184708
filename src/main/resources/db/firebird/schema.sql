-- Firebird 3 schema of the company database (IR.fdb locally, <company>.fdb on the interconnect host).
-- Column order matters: the web sync (DataPipe) copies rows by position, so every table starts with its
-- key and ends with updated_on, created_on, created_by; the MySQL copy (db/mysql/schema.sql) keeps the same
-- order. Each table with a key has a gen_<table>_id generator and these triggers:
--   TRI_<table>_ID  before insert: key from the generator when none is given, created_on/updated_on
--   TRI_<table>_UO  before update: updated_on, unless the statement sets it itself
--   TRI_<table>_LU  after insert/update/delete: a transaction_log row (type 1, 2 or 3) for the sync,
--                   and a deleted row on delete (read by the web upload)

CREATE GENERATOR gen_activity_id;
CREATE GENERATOR gen_activity_clsfn_id;
CREATE GENERATOR gen_address_id;
CREATE GENERATOR gen_address_clsfn_id;
CREATE GENERATOR gen_article_id;
CREATE GENERATOR gen_attrib_id;
CREATE GENERATOR gen_attrib_value_boolean_id;
CREATE GENERATOR gen_attrib_value_int_id;
CREATE GENERATOR gen_blob_storage_id;
CREATE GENERATOR gen_channel_id;
CREATE GENERATOR gen_channel_clsfn_id;
CREATE GENERATOR gen_currency_id;
CREATE GENERATOR gen_currency_amount_id;
CREATE GENERATOR gen_customer_id;
CREATE GENERATOR gen_customer_site_id;
CREATE GENERATOR gen_discount_scheme_id;
CREATE GENERATOR gen_domain_data_id;
CREATE GENERATOR gen_external_ref_id;
CREATE GENERATOR gen_list_class_id;
CREATE GENERATOR gen_list_class_clsfn_id;
CREATE GENERATOR gen_list_class_hdr_id;
CREATE GENERATOR gen_list_class_hdr_clsfn_id;
CREATE GENERATOR gen_locks_id;
CREATE GENERATOR gen_meta_tag_id;
CREATE GENERATOR gen_next_code_id;
CREATE GENERATOR gen_option_data_id;
CREATE GENERATOR gen_option_hdr_id;
CREATE GENERATOR gen_order_tracking_id;
CREATE GENERATOR gen_payment_type_id;
CREATE GENERATOR gen_schedule_id;
CREATE GENERATOR gen_session_id;
CREATE GENERATOR gen_session_declaration_id;
CREATE GENERATOR gen_site_id;
CREATE GENERATOR gen_site_clsfn_id;
CREATE GENERATOR gen_stock_movement_id;
CREATE GENERATOR gen_stock_take_id;
CREATE GENERATOR gen_stock_take_article_id;
CREATE GENERATOR gen_system_code_id;
CREATE GENERATOR gen_temp_record_list_id;
CREATE GENERATOR gen_text_override_id;
CREATE GENERATOR gen_till_id;
CREATE GENERATOR gen_till_operator_id;
CREATE GENERATOR gen_transaction_channel_id;
CREATE GENERATOR gen_transaction_hdr_id;
CREATE GENERATOR gen_transaction_info_id;
CREATE GENERATOR gen_transaction_line_id;
CREATE GENERATOR gen_transaction_line_disc_id;
CREATE GENERATOR gen_transaction_line_serial_id;
CREATE GENERATOR gen_transaction_line_status_id;
CREATE GENERATOR gen_transaction_payment_id;
CREATE GENERATOR gen_transaction_payment_desc_id;
CREATE GENERATOR gen_transaction_ref_id;
CREATE GENERATOR gen_vendor_id;
CREATE GENERATOR gen_vendor_article_id;
CREATE GENERATOR gen_va_chan_attrib_id;
CREATE GENERATOR gen_vendor_article_channel_id;
CREATE GENERATOR gen_vendor_article_clsfn_id;
CREATE GENERATOR gen_vendor_article_clsfn_discid;
CREATE GENERATOR gen_vendor_article_site_id;
CREATE GENERATOR gen_voucher_id;
CREATE GENERATOR gen_website_id;
CREATE GENERATOR gen_website_colour_id;
CREATE GENERATOR gen_transaction_log_id;
CREATE GENERATOR gen_transaction_log_hdr_id;
CREATE GENERATOR gen_deleted_id;
CREATE GENERATOR gen_multi_site_update_id;
CREATE GENERATOR gen_system_upgrade_id;
CREATE GENERATOR gen_temp_record_list;
CREATE GENERATOR gen_sp_customer_statement_id;

-- Ids below these are reserved for the rows of seed.sql and for the fixed ids the code names
-- (vendor articles and articles below 100, domain codes up to 100160, site and till 10 the web).
SET GENERATOR gen_article_id TO 100;
SET GENERATOR gen_vendor_article_id TO 100;
SET GENERATOR gen_domain_data_id TO 199999;
SET GENERATOR gen_site_id TO 11;
SET GENERATOR gen_till_id TO 11;
SET GENERATOR gen_vendor_id TO 1;
SET GENERATOR gen_currency_id TO 1;
SET GENERATOR gen_payment_type_id TO 6;
SET GENERATOR gen_till_operator_id TO 1;
SET GENERATOR gen_next_code_id TO 1;
SET GENERATOR gen_website_id TO 1;
SET GENERATOR gen_vendor_article_clsfn_id TO 1;
SET GENERATOR gen_site_clsfn_id TO 1;

CREATE TABLE activity (
  activity_id INTEGER NOT NULL PRIMARY KEY,
  site_id INTEGER,
  till_operator_id INTEGER,
  code VARCHAR(50),
  description VARCHAR(1000),
  action_required_by_site_id INTEGER,
  action_required_by_till_op_id INTEGER,
  action_required_on TIMESTAMP,
  actioned_by_site_id INTEGER,
  actioned_by_till_op_id INTEGER,
  actioned_on TIMESTAMP,
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE activity_clsfn (
  activity_clsfn_id INTEGER NOT NULL PRIMARY KEY,
  object_id INTEGER,
  activity_id INTEGER,
  activity_type_domain_id INTEGER,
  activity_clsfn_domain_id INTEGER,
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE address (
  address_id INTEGER NOT NULL PRIMARY KEY,
  address_line1 VARCHAR(100),
  address_line2 VARCHAR(100),
  address_line3 VARCHAR(100),
  county VARCHAR(100),
  country VARCHAR(100),
  post_code VARCHAR(20),
  carriage_region_domain_id INTEGER,
  contact VARCHAR(100),
  contact_usage_domain_id INTEGER,
  telephone VARCHAR(50),
  mobile VARCHAR(50),
  fax VARCHAR(50),
  email_address VARCHAR(100),
  web_address VARCHAR(255),
  special_instructions VARCHAR(1000),
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE address_clsfn (
  address_clsfn_id INTEGER NOT NULL PRIMARY KEY,
  object_id INTEGER,
  address_id INTEGER,
  address_type_domain_id INTEGER,
  address_clsfn_domain_id INTEGER,
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE article (
  article_id INTEGER NOT NULL PRIMARY KEY,
  article_type_domain_id INTEGER,
  article_sub_type_domain_id INTEGER,
  carriage_band_domain_id INTEGER,
  weight NUMERIC(9,2),
  picture_blob_storage_id INTEGER,
  full_text_blob_storage_id INTEGER,
  notes_blob_storage_id INTEGER,
  asin_code VARCHAR(20),
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE attrib (
  attrib_id INTEGER NOT NULL PRIMARY KEY,
  attrib_name VARCHAR(100),
  attrib_value_table_name VARCHAR(31),
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE attrib_value_boolean (
  attrib_value_boolean_id INTEGER NOT NULL PRIMARY KEY,
  object_id INTEGER,
  attrib_id INTEGER,
  attrib_clsfn_type_domain_id INTEGER,
  attrib_value SMALLINT,
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE attrib_value_int (
  attrib_value_int_id INTEGER NOT NULL PRIMARY KEY,
  object_id INTEGER,
  attrib_id INTEGER,
  attrib_clsfn_type_domain_id INTEGER,
  attrib_value INTEGER,
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE blob_storage (
  blob_storage_id INTEGER NOT NULL PRIMARY KEY,
  blob_item BLOB SUB_TYPE 0,
  small_blob_item BLOB SUB_TYPE 0,
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE channel (
  channel_id INTEGER NOT NULL PRIMARY KEY,
  channel_name VARCHAR(100),
  channel_code VARCHAR(50),
  channel_type_domain_id INTEGER,
  channel_auth_string VARCHAR(2000),
  last_successful_feed_date TIMESTAMP,
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE channel_clsfn (
  channel_clsfn_id INTEGER NOT NULL PRIMARY KEY,
  channel_id INTEGER,
  object_id INTEGER,
  channel_clsfn_domain_id INTEGER,
  channel_type_domain_id INTEGER,
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE currency (
  currency_id INTEGER NOT NULL PRIMARY KEY,
  description VARCHAR(50),
  exchange_rate NUMERIC(15,4),
  symbol VARCHAR(10),
  currency_code VARCHAR(10),
  abbreviation VARCHAR(10),
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE currency_amount (
  currency_amount_id INTEGER NOT NULL PRIMARY KEY,
  object_id INTEGER,
  currency_amount_type_domain_id INTEGER,
  currency_amount_clsfn_domain_id INTEGER,
  currency_id INTEGER,
  amount NUMERIC(15,2),
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

-- the column order of Downloader's customer pipe (its fixed column list)
CREATE TABLE customer (
  customer_id INTEGER NOT NULL PRIMARY KEY,
  name VARCHAR(100),
  email_address VARCHAR(100),
  user_password BLOB SUB_TYPE 0,
  account_ref VARCHAR(50),
  bio_id VARCHAR(255),
  bio_blob_storage_id INTEGER,
  customer_type_domain_id INTEGER,
  web_access_type_domain_id INTEGER,
  gender VARCHAR(10),
  dob DATE,
  marketing_opt_in SMALLINT,
  marketing_source_domain_id INTEGER,
  credit_limit NUMERIC(15,2),
  credit_terms_days INTEGER,
  vat_exempt SMALLINT,
  vat_number VARCHAR(50),
  vat_code_domain_id INTEGER,
  discount_percentage NUMERIC(9,2),
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE customer_site (
  customer_site_id INTEGER NOT NULL PRIMARY KEY,
  customer_id INTEGER,
  site_id INTEGER,
  loyalty_points INTEGER,
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE discount_scheme (
  discount_scheme_id INTEGER NOT NULL PRIMARY KEY,
  description VARCHAR(255),
  offer_start TIMESTAMP,
  offer_end TIMESTAMP,
  scheme_type_domain_id INTEGER,
  root_vendor_article_id INTEGER,
  offer_type_domain_id INTEGER,
  offer_vendor_article_id INTEGER,
  voucher_valid_period_months INTEGER,
  discount_percentage INTEGER,
  discount_amount NUMERIC(15,2),
  activation_type_domain_id INTEGER,
  activation_amount NUMERIC(15,2),
  scheme_visibility_domain_id INTEGER,
  code VARCHAR(50),
  receipt_advert_text VARCHAR(1000),
  receipt_advert_start TIMESTAMP,
  receipt_advert_end TIMESTAMP,
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE domain_data (
  domain_id INTEGER NOT NULL PRIMARY KEY,
  domain_description VARCHAR(255),
  domain_type_domain_id INTEGER,
  domain_type_domain_id1 INTEGER,
  domain_value NUMERIC(15,2),
  domain_value1 NUMERIC(15,2),
  domain_value2 VARCHAR(255),
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE external_ref (
  external_ref_id INTEGER NOT NULL PRIMARY KEY,
  object_id INTEGER,
  object_type_domain_id INTEGER,
  ext_account_ref VARCHAR(50),
  nominal_code VARCHAR(20),
  department_code VARCHAR(20),
  payment_type_nominal_code VARCHAR(20),
  start_date TIMESTAMP,
  num_months INTEGER,
  repeat_type INTEGER,
  status_ind INTEGER,
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE list_class (
  list_class_id INTEGER NOT NULL PRIMARY KEY,
  list_class_hdr_id INTEGER,
  description VARCHAR(255),
  zoom_object_id INTEGER,
  filter_string VARCHAR(1000),
  filter_vendor_id INTEGER,
  filter_checked SMALLINT,
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

-- quantity: the wanted quantity of a gift list entry; Uploader's list pipes insert the key after the data columns
CREATE TABLE list_class_clsfn (
  list_class_clsfn_id INTEGER NOT NULL PRIMARY KEY,
  list_class_id INTEGER,
  object_id INTEGER,
  list_class_type_domain_id INTEGER,
  list_class_clsfn_domain_id INTEGER,
  quantity NUMERIC(15,2),
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE list_class_hdr (
  list_class_hdr_id INTEGER NOT NULL PRIMARY KEY,
  description VARCHAR(255),
  object_id INTEGER,
  quantity NUMERIC(15,2),
  list_class_hdr_type_domain_id INTEGER,
  list_class_hdr_sub_type_dom_id INTEGER,
  list_class_hdr_clsfn_domain_id INTEGER,
  list_class_hdr_sub_clsfn_dom_id INTEGER,
  list_class_hdr_status_dom_id INTEGER,
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE list_class_hdr_clsfn (
  list_class_hdr_clsfn_id INTEGER NOT NULL PRIMARY KEY,
  list_class_hdr_id INTEGER,
  object_id INTEGER,
  sequence INTEGER,
  quantity NUMERIC(15,2),
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE locks (
  locks_id INTEGER NOT NULL PRIMARY KEY,
  object_ref VARCHAR(100),
  vendor_blackbox_ref VARCHAR(100),
  locks_type_domain_id INTEGER,
  locks_clsfn_domain_id INTEGER,
  company_name VARCHAR(100),
  site_till_name VARCHAR(100),
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE meta_tag (
  meta_tag_id INTEGER NOT NULL PRIMARY KEY,
  root_vendor_article_id INTEGER,
  page VARCHAR(255),
  meta_key VARCHAR(2000),
  key_status INTEGER,
  description VARCHAR(2000),
  desc_status INTEGER,
  title VARCHAR(1000),
  title_status INTEGER,
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE next_code (
  next_code_id INTEGER NOT NULL PRIMARY KEY,
  next_code VARCHAR(50),
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE option_data (
  option_id INTEGER NOT NULL PRIMARY KEY,
  option_hdr_id INTEGER,
  description VARCHAR(255),
  seq INTEGER,
  load SMALLINT,
  article_code_suffix VARCHAR(20),
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE option_hdr (
  option_hdr_id INTEGER NOT NULL PRIMARY KEY,
  description VARCHAR(255),
  website_display_mode_domain_id INTEGER,
  article_code_type_domain_id INTEGER,
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

-- the column order of Downloader's order tracking pipe (its fixed column list)
CREATE TABLE order_tracking (
  order_tracking_id INTEGER NOT NULL PRIMARY KEY,
  transaction_id INTEGER,
  order_tracking_type_domain_id INTEGER,
  till_id INTEGER,
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE payment_type (
  payment_type_id INTEGER NOT NULL PRIMARY KEY,
  payment_type_description VARCHAR(100),
  change_given SMALLINT,
  drawer_kick_required SMALLINT,
  allow_zero_payment SMALLINT,
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE schedule (
  schedule_id INTEGER NOT NULL PRIMARY KEY,
  schedule_date TIMESTAMP,
  schedule_type_domain_id INTEGER,
  transaction_id INTEGER,
  site_id INTEGER,
  drop_no INTEGER,
  drop_size INTEGER,
  vehicle_domain_id INTEGER,
  vehicle_seq INTEGER,
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE session (
  session_id INTEGER NOT NULL PRIMARY KEY,
  session_from TIMESTAMP,
  session_to TIMESTAMP,
  till_id INTEGER,
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE session_declaration (
  session_declaration_id INTEGER NOT NULL PRIMARY KEY,
  session_id INTEGER,
  declaration_type_domain_id INTEGER,
  till_operator_id INTEGER,
  payment_type_id INTEGER,
  denomination_domain_id INTEGER,
  denomination_count INTEGER,
  denomination_amount NUMERIC(15,2),
  total_amount_def_currency NUMERIC(15,2),
  people_counter_reading INTEGER,
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE site (
  site_id INTEGER NOT NULL PRIMARY KEY,
  site_name VARCHAR(100),
  site_code VARCHAR(20),
  site_type_domain_id INTEGER,
  site_region_domain_id INTEGER,
  generators_start_id INTEGER,
  article_code_prefix VARCHAR(10),
  ebay_token VARCHAR(2000),
  ebay_token_expires TIMESTAMP,
  sync_level INTEGER,
  profile_domain_id INTEGER,
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE site_clsfn (
  site_clsfn_id INTEGER NOT NULL PRIMARY KEY,
  site_id1 INTEGER,
  site_id2 INTEGER,
  site_clsfn_domain_id INTEGER,
  site_type_domain_id INTEGER,
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE stock_movement (
  stock_movement_id INTEGER NOT NULL PRIMARY KEY,
  article_id INTEGER,
  quantity_accepted NUMERIC(15,2),
  quantity_rejected NUMERIC(15,2),
  reason_code_domain_id INTEGER,
  short_note VARCHAR(255),
  site_id INTEGER,
  till_operator_id INTEGER,
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE stock_take (
  stock_take_id INTEGER NOT NULL PRIMARY KEY,
  stock_take_date TIMESTAMP,
  site_id INTEGER,
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE stock_take_article (
  stock_take_article_id INTEGER NOT NULL PRIMARY KEY,
  stock_take_id INTEGER,
  article_id INTEGER,
  stock_take_quantity NUMERIC(15,2),
  previous_quantity NUMERIC(15,2),
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE system_code (
  system_code_id INTEGER NOT NULL PRIMARY KEY,
  site_id INTEGER,
  till_id INTEGER,
  code_type_id INTEGER,
  access_type_id INTEGER,
  code1 VARCHAR(255),
  code2 VARCHAR(255),
  group_code VARCHAR(50),
  vendor_article_id INTEGER,
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

-- scratch lists for reports and trees: group_id (from gen_temp_record_list) names a list, it is not a key
CREATE TABLE temp_record_list (
  group_id INTEGER NOT NULL,
  parent_id INTEGER,
  id INTEGER,
  seq INTEGER,
  clsfn INTEGER
);

CREATE TABLE text_override (
  text_override_id INTEGER NOT NULL PRIMARY KEY,
  language_domain_id INTEGER,
  text_override_key VARCHAR(50),
  override_text VARCHAR(4000),
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE till (
  till_id INTEGER NOT NULL PRIMARY KEY,
  till_name VARCHAR(100),
  site_id INTEGER,
  article_code_prefix VARCHAR(10),
  generators_start_id INTEGER,
  profile_domain_id INTEGER,
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE till_operator (
  till_operator_id INTEGER NOT NULL PRIMARY KEY,
  till_operator_name VARCHAR(100),
  nickname VARCHAR(50),
  site_id INTEGER,
  swipe_code VARCHAR(50),
  status_domain_id INTEGER,
  bio_blob_storage_id INTEGER,
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE transaction_channel (
  transaction_channel_id INTEGER NOT NULL PRIMARY KEY,
  transaction_id INTEGER,
  channel_id INTEGER,
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

-- Downloader's order pipe sends column 4 (session_id) as 0 and maps column 5 (object_id) to the web customer
CREATE TABLE transaction_hdr (
  transaction_id INTEGER NOT NULL PRIMARY KEY,
  transaction_date TIMESTAMP,
  till_id INTEGER,
  session_id INTEGER,
  object_id INTEGER,
  num_items NUMERIC(15,2),
  sub_total_items NUMERIC(15,2),
  discount_type_domain_id INTEGER,
  discount_reason_domain_id INTEGER,
  discount_reason_description VARCHAR(255),
  discount_percentage NUMERIC(9,2),
  discount_scheme_id INTEGER,
  discount_amount NUMERIC(15,2),
  sub_total_vouchers NUMERIC(15,2),
  sub_total NUMERIC(15,2),
  total NUMERIC(15,2),
  vat NUMERIC(15,2),
  nett_price_mode SMALLINT,
  total_payment_received NUMERIC(15,2),
  change_given NUMERIC(15,2),
  transaction_total NUMERIC(15,2),
  transaction_total_def_currency NUMERIC(15,2),
  transaction_type_domain_id INTEGER,
  transaction_sub_type_domain_id INTEGER,
  currency_id INTEGER,
  exchange_rate NUMERIC(15,4),
  till_operator_id INTEGER,
  selling_brand_domain_id INTEGER,
  delivery_charge NUMERIC(15,2),
  payment_trans_id VARCHAR(100),
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE transaction_info (
  transaction_info_id INTEGER NOT NULL PRIMARY KEY,
  transaction_id INTEGER,
  payment_gateway_txn_id VARCHAR(55),
  payment_gateway_security_key VARCHAR(55),
  primary_email_address VARCHAR(85),
  basket_description VARCHAR(255),
  basket_total NUMERIC(15,2),
  transaction_completed SMALLINT,
  num_payment_attempts INTEGER,
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE transaction_line (
  transaction_line_id INTEGER NOT NULL PRIMARY KEY,
  transaction_id INTEGER,
  transaction_line_type_domain_id INTEGER,
  trans_line_status_domain_id INTEGER,
  trans_line_status_date TIMESTAMP,
  vendor_article_id INTEGER,
  description VARCHAR(255),
  quantity NUMERIC(15,2),
  unit_price NUMERIC(15,2),
  quantity_price NUMERIC(15,2),
  discount_amount NUMERIC(15,2),
  sale_price NUMERIC(15,2),
  payment_received NUMERIC(15,2),
  payment_received_def_currency NUMERIC(15,2),
  wrapping_type_domain_id INTEGER,
  wrapping_price NUMERIC(15,2),
  message_type_domain_id INTEGER,
  message_text VARCHAR(1000),
  message_price NUMERIC(15,2),
  vat NUMERIC(15,2),
  vat_received NUMERIC(15,2),
  vat_received_def_currency NUMERIC(15,2),
  purchase_price NUMERIC(15,2),
  purchase_price_vat NUMERIC(15,2),
  parent_vendor_article_id INTEGER,
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE transaction_line_discount (
  transaction_line_discount_id INTEGER NOT NULL PRIMARY KEY,
  transaction_line_id INTEGER,
  discount_type_domain_id INTEGER,
  discount_reason_domain_id INTEGER,
  discount_scheme_id INTEGER,
  discount_percentage NUMERIC(9,2),
  discount_amount NUMERIC(15,2),
  description VARCHAR(255),
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE transaction_line_serial (
  transaction_line_serial_id INTEGER NOT NULL PRIMARY KEY,
  transaction_line_id INTEGER,
  serial_number VARCHAR(100),
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE transaction_line_status (
  transaction_line_status_id INTEGER NOT NULL PRIMARY KEY,
  tran_line_status_type_domain_id INTEGER,
  transaction_line_id INTEGER,
  site_id INTEGER,
  quantity NUMERIC(15,2),
  stock_movement_id INTEGER,
  vendor_article_id INTEGER,
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE transaction_payment (
  transaction_payment_id INTEGER NOT NULL PRIMARY KEY,
  transaction_id INTEGER,
  payment_type_id INTEGER,
  amount_tendered NUMERIC(15,2),
  vat NUMERIC(15,2),
  amount_due NUMERIC(15,2),
  amount_due_currency_id INTEGER,
  amount_due_exchange_rate NUMERIC(15,4),
  currency_amount_tendered_cur_id INTEGER,
  currency_amount_tendered NUMERIC(15,2),
  currency_amount_tendered_exrate NUMERIC(15,4),
  payment_date TIMESTAMP,
  till_id INTEGER,
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE transaction_payment_desc (
  transaction_payment_desc_id INTEGER NOT NULL PRIMARY KEY,
  transaction_payment_id INTEGER,
  description VARCHAR(1000),
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

-- the column order of Downloader's transaction ref pipe (its fixed column list)
CREATE TABLE transaction_ref (
  transaction_ref_id INTEGER NOT NULL PRIMARY KEY,
  transaction_id INTEGER,
  ref_type_domain_id INTEGER,
  ref_domain_id INTEGER,
  ref_code VARCHAR(100),
  ref_description VARCHAR(255),
  ref_value VARCHAR(255),
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE vendor (
  vendor_id INTEGER NOT NULL PRIMARY KEY,
  vendor_code VARCHAR(50),
  vendor_description VARCHAR(255),
  vat_number VARCHAR(50),
  vat_code_domain_id INTEGER,
  min_order_value NUMERIC(15,2),
  min_order_value_carriage_paid NUMERIC(15,2),
  carriage_cost NUMERIC(15,2),
  discount_percentage NUMERIC(9,2),
  account_ref VARCHAR(50),
  blackbox_ref VARCHAR(100),
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE vendor_article (
  vendor_article_id INTEGER NOT NULL PRIMARY KEY,
  vendor_id INTEGER,
  article_id INTEGER,
  vendor_article_code VARCHAR(50),
  reorder_code VARCHAR(50),
  description VARCHAR(1000),
  short_description VARCHAR(255),
  vat_code_domain_id INTEGER,
  barcode VARCHAR(50),
  preferred_vendor_article_id INTEGER,
  rrp NUMERIC(15,2),
  price NUMERIC(15,2),
  price_adj NUMERIC(15,2),
  reorder_level NUMERIC(15,2),
  max_order_level NUMERIC(15,2),
  min_qty_per_pack NUMERIC(15,2),
  order_type_domain_id INTEGER,
  hot_key_code INTEGER,
  bin_loc_code VARCHAR(50),
  group_code VARCHAR(50),
  replenish SMALLINT,
  site_id INTEGER,
  brand_domain_id INTEGER,
  manufacturer_code VARCHAR(50),
  quantity NUMERIC(15,2),
  last_stock_take_date TIMESTAMP,
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE vendor_article_chan_attribs (
  vendor_article_chan_attrib_id INTEGER NOT NULL PRIMARY KEY,
  vendor_article_id INTEGER,
  channel_id INTEGER,
  article_attrib_name INTEGER,
  article_attrib_value VARCHAR(4000),
  last_upload TIMESTAMP,
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE vendor_article_channel (
  vendor_article_channel_id INTEGER NOT NULL PRIMARY KEY,
  vendor_article_id INTEGER,
  channel_id INTEGER,
  batch_id VARCHAR(100),
  batch_item_id VARCHAR(100),
  last_successful_submit TIMESTAMP,
  last_submit TIMESTAMP,
  last_submit_status VARCHAR(255),
  response_status VARCHAR(1000),
  feed_type_id INTEGER,
  submit_type INTEGER,
  channel_sku VARCHAR(100),
  fee NUMERIC(15,2),
  last_successful_submit_expires TIMESTAMP,
  vendor_article_clsfn_id INTEGER,
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE vendor_article_clsfn (
  vendor_article_clsfn_id INTEGER NOT NULL PRIMARY KEY,
  vendor_article_id1 INTEGER,
  vendor_article_id2 INTEGER,
  option_id INTEGER,
  override_price NUMERIC(15,2),
  override_quantity NUMERIC(15,2),
  override_reorder_level NUMERIC(15,2),
  override_short_description VARCHAR(255),
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE vendor_article_clsfn_discount (
  vendor_article_clsfn_disc_id INTEGER NOT NULL PRIMARY KEY,
  discount_scheme_id INTEGER,
  vendor_article_clsfn_id INTEGER,
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE vendor_article_site (
  vendor_article_site_id INTEGER NOT NULL PRIMARY KEY,
  vendor_article_id INTEGER,
  site_id INTEGER,
  price NUMERIC(15,2),
  quantity NUMERIC(15,2),
  last_stock_take_date TIMESTAMP,
  reorder_level NUMERIC(15,2),
  max_order_level NUMERIC(15,2),
  replenish SMALLINT,
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE voucher (
  voucher_id INTEGER NOT NULL PRIMARY KEY,
  voucher_code VARCHAR(50),
  voucher_key VARCHAR(100),
  expiry_date TIMESTAMP,
  voucher_type_domain_id INTEGER,
  transaction_line_id INTEGER,
  discount_scheme_id INTEGER,
  redeemed_date TIMESTAMP,
  redeemed_on_trans_payment_id INTEGER,
  redeemed_points INTEGER,
  amount_def_currency NUMERIC(15,2),
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

-- the types of Website.getSchemaCreateSql
CREATE TABLE website (
  website_id INTEGER NOT NULL PRIMARY KEY,
  description VARCHAR(50),
  website_url VARCHAR(255),
  application_folder VARCHAR(55),
  db_ip_address VARCHAR(15),
  db_name VARCHAR(100),
  db_user_name VARCHAR(100),
  db_pool_size INTEGER,
  payment_status_domain_id INTEGER,
  website_title VARCHAR(255),
  carriage_paid_order_value NUMERIC(15,2),
  carriage_mode VARCHAR(5),
  epayment_services_provider VARCHAR(55),
  epayment_user_id VARCHAR(255),
  epayment_store_id VARCHAR(255),
  epayment_security_key VARCHAR(512),
  email_to_customers_from VARCHAR(255),
  email_to_customers_bcc VARCHAR(255),
  code_to_use_as_primary_code CHAR(1),
  show_text_on_groups SMALLINT,
  show_categories_on_homepage SMALLINT,
  show_out_of_stock_items SMALLINT,
  allways_show_in_stock SMALLINT,
  offer_gift_wrapping SMALLINT,
  offer_hand_writing SMALLINT,
  default_customer_access CHAR(1),
  customer_access_after_reg CHAR(1),
  website_mode CHAR(1),
  auto_suggest_meta_keywords SMALLINT,
  auto_suggest_meta_desc SMALLINT,
  meta_keyword_prefix VARCHAR(255),
  meta_desc_prefix VARCHAR(255),
  num_stock_items_across SMALLINT,
  num_stock_items_down SMALLINT,
  group_image_size SMALLINT,
  stock_image_size SMALLINT,
  address_lookup_account_code VARCHAR(255),
  address_lookup_license_key VARCHAR(255),
  root_vendor_article_id INTEGER,
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE website_colour (
  website_colour_id INTEGER NOT NULL PRIMARY KEY,
  website_id INTEGER,
  object_to_colour_domain_id INTEGER,
  colour VARCHAR(20),
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE transaction_log (
  transaction_log_id INTEGER NOT NULL PRIMARY KEY,
  table_name VARCHAR(55),
  primary_key_id INTEGER,
  transaction_type SMALLINT,
  created_on TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE transaction_log_actioned (
  transaction_log_id INTEGER NOT NULL,
  site_id INTEGER,
  PRIMARY KEY (transaction_log_id, site_id)
);

CREATE TABLE transaction_log_actioned_mirror (
  transaction_log_id INTEGER NOT NULL,
  site_id INTEGER,
  mirror_id INTEGER,
  PRIMARY KEY (transaction_log_id, site_id, mirror_id)
);

CREATE TABLE transaction_log_hdr (
  transaction_log_hdr_id INTEGER NOT NULL PRIMARY KEY,
  site_id INTEGER,
  type_id INTEGER,
  status INTEGER,
  log_count INTEGER
);

CREATE TABLE deleted (
  deleted_id INTEGER NOT NULL PRIMARY KEY,
  table_name VARCHAR(55),
  primary_key_id INTEGER,
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

CREATE TABLE multi_site_update (
  multi_site_update_id INTEGER NOT NULL PRIMARY KEY,
  table_name VARCHAR(55),
  last_update TIMESTAMP
);

CREATE TABLE system_upgrade (
  system_upgrade_id INTEGER NOT NULL PRIMARY KEY,
  build_no INTEGER,
  build_description VARCHAR(255),
  script_name VARCHAR(255),
  updated_on TIMESTAMP,
  created_on TIMESTAMP,
  created_by VARCHAR(20)
);

-- Activities with the site (and till operator) that raised them, the one they are for and the one
-- that actioned them; read by persistence.VActivitySiteTill.
CREATE VIEW v_activity_site_till (activity_id, activity_description, object_name, raised_by_site_till, raised_on,
  for_site_till, deadline, actioned_by_site_till, completed) AS
SELECT a.activity_id, a.description, a.code,
       s1.site_name || COALESCE(' / ' || o1.till_operator_name, ''), a.created_on,
       s2.site_name || COALESCE(' / ' || o2.till_operator_name, ''), a.action_required_on,
       s3.site_name || COALESCE(' / ' || o3.till_operator_name, ''), IIF(a.actioned_on IS NULL, 'N', 'Y')
  FROM activity a
  LEFT JOIN site s1 ON s1.site_id = a.site_id
  LEFT JOIN till_operator o1 ON o1.till_operator_id = a.till_operator_id
  LEFT JOIN site s2 ON s2.site_id = a.action_required_by_site_id
  LEFT JOIN till_operator o2 ON o2.till_operator_id = a.action_required_by_till_op_id
  LEFT JOIN site s3 ON s3.site_id = a.actioned_by_site_id
  LEFT JOIN till_operator o3 ON o3.till_operator_id = a.actioned_by_till_op_id;

-- triggers (see the top of this file)
SET TERM ^ ;
CREATE TRIGGER TRI_ACTIVITY_ID FOR activity BEFORE INSERT AS BEGIN IF (NEW.activity_id IS NULL) THEN NEW.activity_id = GEN_ID(gen_activity_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_ACTIVITY_UO FOR activity BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_ACTIVITY_LU FOR activity AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('activity', OLD.activity_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('activity', OLD.activity_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('activity', NEW.activity_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_ACTIVITY_CLSFN_ID FOR activity_clsfn BEFORE INSERT AS BEGIN IF (NEW.activity_clsfn_id IS NULL) THEN NEW.activity_clsfn_id = GEN_ID(gen_activity_clsfn_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_ACTIVITY_CLSFN_UO FOR activity_clsfn BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_ACTIVITY_CLSFN_LU FOR activity_clsfn AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('activity_clsfn', OLD.activity_clsfn_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('activity_clsfn', OLD.activity_clsfn_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('activity_clsfn', NEW.activity_clsfn_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_ADDRESS_ID FOR address BEFORE INSERT AS BEGIN IF (NEW.address_id IS NULL) THEN NEW.address_id = GEN_ID(gen_address_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_ADDRESS_UO FOR address BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_ADDRESS_LU FOR address AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('address', OLD.address_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('address', OLD.address_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('address', NEW.address_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_ADDRESS_CLSFN_ID FOR address_clsfn BEFORE INSERT AS BEGIN IF (NEW.address_clsfn_id IS NULL) THEN NEW.address_clsfn_id = GEN_ID(gen_address_clsfn_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_ADDRESS_CLSFN_UO FOR address_clsfn BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_ADDRESS_CLSFN_LU FOR address_clsfn AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('address_clsfn', OLD.address_clsfn_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('address_clsfn', OLD.address_clsfn_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('address_clsfn', NEW.address_clsfn_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_ARTICLE_ID FOR article BEFORE INSERT AS BEGIN IF (NEW.article_id IS NULL) THEN NEW.article_id = GEN_ID(gen_article_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_ARTICLE_UO FOR article BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_ARTICLE_LU FOR article AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('article', OLD.article_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('article', OLD.article_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('article', NEW.article_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_ATTRIB_ID FOR attrib BEFORE INSERT AS BEGIN IF (NEW.attrib_id IS NULL) THEN NEW.attrib_id = GEN_ID(gen_attrib_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_ATTRIB_UO FOR attrib BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_ATTRIB_LU FOR attrib AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('attrib', OLD.attrib_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('attrib', OLD.attrib_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('attrib', NEW.attrib_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_ATTRIB_VALUE_BOOLEAN_ID FOR attrib_value_boolean BEFORE INSERT AS BEGIN IF (NEW.attrib_value_boolean_id IS NULL) THEN NEW.attrib_value_boolean_id = GEN_ID(gen_attrib_value_boolean_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_ATTRIB_VALUE_BOOLEAN_UO FOR attrib_value_boolean BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_ATTRIB_VALUE_BOOLEAN_LU FOR attrib_value_boolean AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('attrib_value_boolean', OLD.attrib_value_boolean_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('attrib_value_boolean', OLD.attrib_value_boolean_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('attrib_value_boolean', NEW.attrib_value_boolean_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_ATTRIB_VALUE_INT_ID FOR attrib_value_int BEFORE INSERT AS BEGIN IF (NEW.attrib_value_int_id IS NULL) THEN NEW.attrib_value_int_id = GEN_ID(gen_attrib_value_int_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_ATTRIB_VALUE_INT_UO FOR attrib_value_int BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_ATTRIB_VALUE_INT_LU FOR attrib_value_int AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('attrib_value_int', OLD.attrib_value_int_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('attrib_value_int', OLD.attrib_value_int_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('attrib_value_int', NEW.attrib_value_int_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_BLOB_STORAGE_ID FOR blob_storage BEFORE INSERT AS BEGIN IF (NEW.blob_storage_id IS NULL) THEN NEW.blob_storage_id = GEN_ID(gen_blob_storage_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_BLOB_STORAGE_UO FOR blob_storage BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_BLOB_STORAGE_LU FOR blob_storage AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('blob_storage', OLD.blob_storage_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('blob_storage', OLD.blob_storage_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('blob_storage', NEW.blob_storage_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_CHANNEL_ID FOR channel BEFORE INSERT AS BEGIN IF (NEW.channel_id IS NULL) THEN NEW.channel_id = GEN_ID(gen_channel_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_CHANNEL_UO FOR channel BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_CHANNEL_LU FOR channel AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('channel', OLD.channel_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('channel', OLD.channel_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('channel', NEW.channel_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_CHANNEL_CLSFN_ID FOR channel_clsfn BEFORE INSERT AS BEGIN IF (NEW.channel_clsfn_id IS NULL) THEN NEW.channel_clsfn_id = GEN_ID(gen_channel_clsfn_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_CHANNEL_CLSFN_UO FOR channel_clsfn BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_CHANNEL_CLSFN_LU FOR channel_clsfn AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('channel_clsfn', OLD.channel_clsfn_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('channel_clsfn', OLD.channel_clsfn_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('channel_clsfn', NEW.channel_clsfn_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_CURRENCY_ID FOR currency BEFORE INSERT AS BEGIN IF (NEW.currency_id IS NULL) THEN NEW.currency_id = GEN_ID(gen_currency_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_CURRENCY_UO FOR currency BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_CURRENCY_LU FOR currency AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('currency', OLD.currency_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('currency', OLD.currency_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('currency', NEW.currency_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_CURRENCY_AMOUNT_ID FOR currency_amount BEFORE INSERT AS BEGIN IF (NEW.currency_amount_id IS NULL) THEN NEW.currency_amount_id = GEN_ID(gen_currency_amount_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_CURRENCY_AMOUNT_UO FOR currency_amount BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_CURRENCY_AMOUNT_LU FOR currency_amount AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('currency_amount', OLD.currency_amount_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('currency_amount', OLD.currency_amount_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('currency_amount', NEW.currency_amount_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_CUSTOMER_ID FOR customer BEFORE INSERT AS BEGIN IF (NEW.customer_id IS NULL) THEN NEW.customer_id = GEN_ID(gen_customer_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_CUSTOMER_UO FOR customer BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_CUSTOMER_LU FOR customer AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('customer', OLD.customer_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('customer', OLD.customer_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('customer', NEW.customer_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_CUSTOMER_SITE_ID FOR customer_site BEFORE INSERT AS BEGIN IF (NEW.customer_site_id IS NULL) THEN NEW.customer_site_id = GEN_ID(gen_customer_site_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_CUSTOMER_SITE_UO FOR customer_site BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_CUSTOMER_SITE_LU FOR customer_site AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('customer_site', OLD.customer_site_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('customer_site', OLD.customer_site_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('customer_site', NEW.customer_site_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_DISCOUNT_SCHEME_ID FOR discount_scheme BEFORE INSERT AS BEGIN IF (NEW.discount_scheme_id IS NULL) THEN NEW.discount_scheme_id = GEN_ID(gen_discount_scheme_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_DISCOUNT_SCHEME_UO FOR discount_scheme BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_DISCOUNT_SCHEME_LU FOR discount_scheme AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('discount_scheme', OLD.discount_scheme_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('discount_scheme', OLD.discount_scheme_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('discount_scheme', NEW.discount_scheme_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_DOMAIN_DATA_ID FOR domain_data BEFORE INSERT AS BEGIN IF (NEW.domain_id IS NULL) THEN NEW.domain_id = GEN_ID(gen_domain_data_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_DOMAIN_DATA_UO FOR domain_data BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_DOMAIN_DATA_LU FOR domain_data AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('domain_data', OLD.domain_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('domain_data', OLD.domain_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('domain_data', NEW.domain_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_EXTERNAL_REF_ID FOR external_ref BEFORE INSERT AS BEGIN IF (NEW.external_ref_id IS NULL) THEN NEW.external_ref_id = GEN_ID(gen_external_ref_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_EXTERNAL_REF_UO FOR external_ref BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_EXTERNAL_REF_LU FOR external_ref AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('external_ref', OLD.external_ref_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('external_ref', OLD.external_ref_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('external_ref', NEW.external_ref_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_LIST_CLASS_ID FOR list_class BEFORE INSERT AS BEGIN IF (NEW.list_class_id IS NULL) THEN NEW.list_class_id = GEN_ID(gen_list_class_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_LIST_CLASS_UO FOR list_class BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_LIST_CLASS_LU FOR list_class AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('list_class', OLD.list_class_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('list_class', OLD.list_class_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('list_class', NEW.list_class_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_LIST_CLASS_CLSFN_ID FOR list_class_clsfn BEFORE INSERT AS BEGIN IF (NEW.list_class_clsfn_id IS NULL) THEN NEW.list_class_clsfn_id = GEN_ID(gen_list_class_clsfn_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_LIST_CLASS_CLSFN_UO FOR list_class_clsfn BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_LIST_CLASS_CLSFN_LU FOR list_class_clsfn AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('list_class_clsfn', OLD.list_class_clsfn_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('list_class_clsfn', OLD.list_class_clsfn_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('list_class_clsfn', NEW.list_class_clsfn_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_LIST_CLASS_HDR_ID FOR list_class_hdr BEFORE INSERT AS BEGIN IF (NEW.list_class_hdr_id IS NULL) THEN NEW.list_class_hdr_id = GEN_ID(gen_list_class_hdr_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_LIST_CLASS_HDR_UO FOR list_class_hdr BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_LIST_CLASS_HDR_LU FOR list_class_hdr AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('list_class_hdr', OLD.list_class_hdr_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('list_class_hdr', OLD.list_class_hdr_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('list_class_hdr', NEW.list_class_hdr_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_LIST_CLASS_HDR_CLSFN_ID FOR list_class_hdr_clsfn BEFORE INSERT AS BEGIN IF (NEW.list_class_hdr_clsfn_id IS NULL) THEN NEW.list_class_hdr_clsfn_id = GEN_ID(gen_list_class_hdr_clsfn_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_LIST_CLASS_HDR_CLSFN_UO FOR list_class_hdr_clsfn BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_LIST_CLASS_HDR_CLSFN_LU FOR list_class_hdr_clsfn AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('list_class_hdr_clsfn', OLD.list_class_hdr_clsfn_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('list_class_hdr_clsfn', OLD.list_class_hdr_clsfn_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('list_class_hdr_clsfn', NEW.list_class_hdr_clsfn_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_LOCKS_ID FOR locks BEFORE INSERT AS BEGIN IF (NEW.locks_id IS NULL) THEN NEW.locks_id = GEN_ID(gen_locks_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_LOCKS_UO FOR locks BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_META_TAG_ID FOR meta_tag BEFORE INSERT AS BEGIN IF (NEW.meta_tag_id IS NULL) THEN NEW.meta_tag_id = GEN_ID(gen_meta_tag_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_META_TAG_UO FOR meta_tag BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_META_TAG_LU FOR meta_tag AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('meta_tag', OLD.meta_tag_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('meta_tag', OLD.meta_tag_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('meta_tag', NEW.meta_tag_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_NEXT_CODE_ID FOR next_code BEFORE INSERT AS BEGIN IF (NEW.next_code_id IS NULL) THEN NEW.next_code_id = GEN_ID(gen_next_code_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_NEXT_CODE_UO FOR next_code BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_NEXT_CODE_LU FOR next_code AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('next_code', OLD.next_code_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('next_code', OLD.next_code_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('next_code', NEW.next_code_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_OPTION_DATA_ID FOR option_data BEFORE INSERT AS BEGIN IF (NEW.option_id IS NULL) THEN NEW.option_id = GEN_ID(gen_option_data_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_OPTION_DATA_UO FOR option_data BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_OPTION_DATA_LU FOR option_data AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('option_data', OLD.option_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('option_data', OLD.option_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('option_data', NEW.option_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_OPTION_HDR_ID FOR option_hdr BEFORE INSERT AS BEGIN IF (NEW.option_hdr_id IS NULL) THEN NEW.option_hdr_id = GEN_ID(gen_option_hdr_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_OPTION_HDR_UO FOR option_hdr BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_OPTION_HDR_LU FOR option_hdr AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('option_hdr', OLD.option_hdr_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('option_hdr', OLD.option_hdr_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('option_hdr', NEW.option_hdr_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_ORDER_TRACKING_ID FOR order_tracking BEFORE INSERT AS BEGIN IF (NEW.order_tracking_id IS NULL) THEN NEW.order_tracking_id = GEN_ID(gen_order_tracking_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_ORDER_TRACKING_UO FOR order_tracking BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_ORDER_TRACKING_LU FOR order_tracking AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('order_tracking', OLD.order_tracking_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('order_tracking', OLD.order_tracking_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('order_tracking', NEW.order_tracking_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_PAYMENT_TYPE_ID FOR payment_type BEFORE INSERT AS BEGIN IF (NEW.payment_type_id IS NULL) THEN NEW.payment_type_id = GEN_ID(gen_payment_type_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_PAYMENT_TYPE_UO FOR payment_type BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_PAYMENT_TYPE_LU FOR payment_type AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('payment_type', OLD.payment_type_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('payment_type', OLD.payment_type_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('payment_type', NEW.payment_type_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_SCHEDULE_ID FOR schedule BEFORE INSERT AS BEGIN IF (NEW.schedule_id IS NULL) THEN NEW.schedule_id = GEN_ID(gen_schedule_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_SCHEDULE_UO FOR schedule BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_SCHEDULE_LU FOR schedule AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('schedule', OLD.schedule_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('schedule', OLD.schedule_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('schedule', NEW.schedule_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_SESSION_ID FOR session BEFORE INSERT AS BEGIN IF (NEW.session_id IS NULL) THEN NEW.session_id = GEN_ID(gen_session_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_SESSION_UO FOR session BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_SESSION_LU FOR session AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('session', OLD.session_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('session', OLD.session_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('session', NEW.session_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_SESSION_DECLARATION_ID FOR session_declaration BEFORE INSERT AS BEGIN IF (NEW.session_declaration_id IS NULL) THEN NEW.session_declaration_id = GEN_ID(gen_session_declaration_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_SESSION_DECLARATION_UO FOR session_declaration BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_SESSION_DECLARATION_LU FOR session_declaration AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('session_declaration', OLD.session_declaration_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('session_declaration', OLD.session_declaration_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('session_declaration', NEW.session_declaration_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_SITE_ID FOR site BEFORE INSERT AS BEGIN IF (NEW.site_id IS NULL) THEN NEW.site_id = GEN_ID(gen_site_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_SITE_UO FOR site BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_SITE_LU FOR site AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('site', OLD.site_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('site', OLD.site_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('site', NEW.site_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_SITE_CLSFN_ID FOR site_clsfn BEFORE INSERT AS BEGIN IF (NEW.site_clsfn_id IS NULL) THEN NEW.site_clsfn_id = GEN_ID(gen_site_clsfn_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_SITE_CLSFN_UO FOR site_clsfn BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_SITE_CLSFN_LU FOR site_clsfn AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('site_clsfn', OLD.site_clsfn_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('site_clsfn', OLD.site_clsfn_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('site_clsfn', NEW.site_clsfn_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_STOCK_MOVEMENT_ID FOR stock_movement BEFORE INSERT AS BEGIN IF (NEW.stock_movement_id IS NULL) THEN NEW.stock_movement_id = GEN_ID(gen_stock_movement_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_STOCK_MOVEMENT_UO FOR stock_movement BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_STOCK_MOVEMENT_LU FOR stock_movement AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('stock_movement', OLD.stock_movement_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('stock_movement', OLD.stock_movement_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('stock_movement', NEW.stock_movement_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_STOCK_TAKE_ID FOR stock_take BEFORE INSERT AS BEGIN IF (NEW.stock_take_id IS NULL) THEN NEW.stock_take_id = GEN_ID(gen_stock_take_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_STOCK_TAKE_UO FOR stock_take BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_STOCK_TAKE_LU FOR stock_take AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('stock_take', OLD.stock_take_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('stock_take', OLD.stock_take_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('stock_take', NEW.stock_take_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_STOCK_TAKE_ARTICLE_ID FOR stock_take_article BEFORE INSERT AS BEGIN IF (NEW.stock_take_article_id IS NULL) THEN NEW.stock_take_article_id = GEN_ID(gen_stock_take_article_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_STOCK_TAKE_ARTICLE_UO FOR stock_take_article BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_STOCK_TAKE_ARTICLE_LU FOR stock_take_article AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('stock_take_article', OLD.stock_take_article_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('stock_take_article', OLD.stock_take_article_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('stock_take_article', NEW.stock_take_article_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_SYSTEM_CODE_ID FOR system_code BEFORE INSERT AS BEGIN IF (NEW.system_code_id IS NULL) THEN NEW.system_code_id = GEN_ID(gen_system_code_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_SYSTEM_CODE_UO FOR system_code BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_SYSTEM_CODE_LU FOR system_code AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('system_code', OLD.system_code_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('system_code', OLD.system_code_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('system_code', NEW.system_code_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_TEXT_OVERRIDE_ID FOR text_override BEFORE INSERT AS BEGIN IF (NEW.text_override_id IS NULL) THEN NEW.text_override_id = GEN_ID(gen_text_override_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_TEXT_OVERRIDE_UO FOR text_override BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_TEXT_OVERRIDE_LU FOR text_override AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('text_override', OLD.text_override_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('text_override', OLD.text_override_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('text_override', NEW.text_override_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_TILL_ID FOR till BEFORE INSERT AS BEGIN IF (NEW.till_id IS NULL) THEN NEW.till_id = GEN_ID(gen_till_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_TILL_UO FOR till BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_TILL_LU FOR till AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('till', OLD.till_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('till', OLD.till_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('till', NEW.till_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_TILL_OPERATOR_ID FOR till_operator BEFORE INSERT AS BEGIN IF (NEW.till_operator_id IS NULL) THEN NEW.till_operator_id = GEN_ID(gen_till_operator_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_TILL_OPERATOR_UO FOR till_operator BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_TILL_OPERATOR_LU FOR till_operator AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('till_operator', OLD.till_operator_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('till_operator', OLD.till_operator_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('till_operator', NEW.till_operator_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_TRANSACTION_CHANNEL_ID FOR transaction_channel BEFORE INSERT AS BEGIN IF (NEW.transaction_channel_id IS NULL) THEN NEW.transaction_channel_id = GEN_ID(gen_transaction_channel_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_TRANSACTION_CHANNEL_UO FOR transaction_channel BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_TRANSACTION_CHANNEL_LU FOR transaction_channel AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('transaction_channel', OLD.transaction_channel_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('transaction_channel', OLD.transaction_channel_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('transaction_channel', NEW.transaction_channel_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_TRANSACTION_HDR_ID FOR transaction_hdr BEFORE INSERT AS BEGIN IF (NEW.transaction_id IS NULL) THEN NEW.transaction_id = GEN_ID(gen_transaction_hdr_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_TRANSACTION_HDR_UO FOR transaction_hdr BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_TRANSACTION_HDR_LU FOR transaction_hdr AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('transaction_hdr', OLD.transaction_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('transaction_hdr', OLD.transaction_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('transaction_hdr', NEW.transaction_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_TRANSACTION_INFO_ID FOR transaction_info BEFORE INSERT AS BEGIN IF (NEW.transaction_info_id IS NULL) THEN NEW.transaction_info_id = GEN_ID(gen_transaction_info_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_TRANSACTION_INFO_UO FOR transaction_info BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_TRANSACTION_INFO_LU FOR transaction_info AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('transaction_info', OLD.transaction_info_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('transaction_info', OLD.transaction_info_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('transaction_info', NEW.transaction_info_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_TRANSACTION_LINE_ID FOR transaction_line BEFORE INSERT AS BEGIN IF (NEW.transaction_line_id IS NULL) THEN NEW.transaction_line_id = GEN_ID(gen_transaction_line_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_TRANSACTION_LINE_UO FOR transaction_line BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_TRANSACTION_LINE_LU FOR transaction_line AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('transaction_line', OLD.transaction_line_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('transaction_line', OLD.transaction_line_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('transaction_line', NEW.transaction_line_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_TRANS_LINE_DISCOUNT_ID FOR transaction_line_discount BEFORE INSERT AS BEGIN IF (NEW.transaction_line_discount_id IS NULL) THEN NEW.transaction_line_discount_id = GEN_ID(gen_transaction_line_disc_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_TRANS_LINE_DISCOUNT_UO FOR transaction_line_discount BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_TRANS_LINE_DISCOUNT_LU FOR transaction_line_discount AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('transaction_line_discount', OLD.transaction_line_discount_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('transaction_line_discount', OLD.transaction_line_discount_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('transaction_line_discount', NEW.transaction_line_discount_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_TRANSACTION_LINE_SERIAL_ID FOR transaction_line_serial BEFORE INSERT AS BEGIN IF (NEW.transaction_line_serial_id IS NULL) THEN NEW.transaction_line_serial_id = GEN_ID(gen_transaction_line_serial_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_TRANSACTION_LINE_SERIAL_UO FOR transaction_line_serial BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_TRANSACTION_LINE_SERIAL_LU FOR transaction_line_serial AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('transaction_line_serial', OLD.transaction_line_serial_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('transaction_line_serial', OLD.transaction_line_serial_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('transaction_line_serial', NEW.transaction_line_serial_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_TRANSACTION_LINE_STATUS_ID FOR transaction_line_status BEFORE INSERT AS BEGIN IF (NEW.transaction_line_status_id IS NULL) THEN NEW.transaction_line_status_id = GEN_ID(gen_transaction_line_status_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_TRANSACTION_LINE_STATUS_UO FOR transaction_line_status BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_TRANSACTION_LINE_STATUS_LU FOR transaction_line_status AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('transaction_line_status', OLD.transaction_line_status_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('transaction_line_status', OLD.transaction_line_status_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('transaction_line_status', NEW.transaction_line_status_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_TRANSACTION_PAYMENT_ID FOR transaction_payment BEFORE INSERT AS BEGIN IF (NEW.transaction_payment_id IS NULL) THEN NEW.transaction_payment_id = GEN_ID(gen_transaction_payment_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_TRANSACTION_PAYMENT_UO FOR transaction_payment BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_TRANSACTION_PAYMENT_LU FOR transaction_payment AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('transaction_payment', OLD.transaction_payment_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('transaction_payment', OLD.transaction_payment_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('transaction_payment', NEW.transaction_payment_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_TRANS_PAYMENT_DESC_ID FOR transaction_payment_desc BEFORE INSERT AS BEGIN IF (NEW.transaction_payment_desc_id IS NULL) THEN NEW.transaction_payment_desc_id = GEN_ID(gen_transaction_payment_desc_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_TRANS_PAYMENT_DESC_UO FOR transaction_payment_desc BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_TRANS_PAYMENT_DESC_LU FOR transaction_payment_desc AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('transaction_payment_desc', OLD.transaction_payment_desc_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('transaction_payment_desc', OLD.transaction_payment_desc_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('transaction_payment_desc', NEW.transaction_payment_desc_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_TRANSACTION_REF_ID FOR transaction_ref BEFORE INSERT AS BEGIN IF (NEW.transaction_ref_id IS NULL) THEN NEW.transaction_ref_id = GEN_ID(gen_transaction_ref_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_TRANSACTION_REF_UO FOR transaction_ref BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_TRANSACTION_REF_LU FOR transaction_ref AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('transaction_ref', OLD.transaction_ref_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('transaction_ref', OLD.transaction_ref_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('transaction_ref', NEW.transaction_ref_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_VENDOR_ID FOR vendor BEFORE INSERT AS BEGIN IF (NEW.vendor_id IS NULL) THEN NEW.vendor_id = GEN_ID(gen_vendor_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_VENDOR_UO FOR vendor BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_VENDOR_LU FOR vendor AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('vendor', OLD.vendor_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('vendor', OLD.vendor_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('vendor', NEW.vendor_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_VENDOR_ARTICLE_ID FOR vendor_article BEFORE INSERT AS BEGIN IF (NEW.vendor_article_id IS NULL) THEN NEW.vendor_article_id = GEN_ID(gen_vendor_article_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_VENDOR_ARTICLE_UO FOR vendor_article BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_VENDOR_ARTICLE_LU FOR vendor_article AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('vendor_article', OLD.vendor_article_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('vendor_article', OLD.vendor_article_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('vendor_article', NEW.vendor_article_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_VA_CHAN_ATTRIBS_ID FOR vendor_article_chan_attribs BEFORE INSERT AS BEGIN IF (NEW.vendor_article_chan_attrib_id IS NULL) THEN NEW.vendor_article_chan_attrib_id = GEN_ID(gen_va_chan_attrib_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_VA_CHAN_ATTRIBS_UO FOR vendor_article_chan_attribs BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_VA_CHAN_ATTRIBS_LU FOR vendor_article_chan_attribs AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('vendor_article_chan_attribs', OLD.vendor_article_chan_attrib_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('vendor_article_chan_attribs', OLD.vendor_article_chan_attrib_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('vendor_article_chan_attribs', NEW.vendor_article_chan_attrib_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_VENDOR_ARTICLE_CHANNEL_ID FOR vendor_article_channel BEFORE INSERT AS BEGIN IF (NEW.vendor_article_channel_id IS NULL) THEN NEW.vendor_article_channel_id = GEN_ID(gen_vendor_article_channel_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_VENDOR_ARTICLE_CHANNEL_UO FOR vendor_article_channel BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_VENDOR_ARTICLE_CHANNEL_LU FOR vendor_article_channel AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('vendor_article_channel', OLD.vendor_article_channel_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('vendor_article_channel', OLD.vendor_article_channel_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('vendor_article_channel', NEW.vendor_article_channel_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_VENDOR_ARTICLE_CLSFN_ID FOR vendor_article_clsfn BEFORE INSERT AS BEGIN IF (NEW.vendor_article_clsfn_id IS NULL) THEN NEW.vendor_article_clsfn_id = GEN_ID(gen_vendor_article_clsfn_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_VENDOR_ARTICLE_CLSFN_UO FOR vendor_article_clsfn BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_VENDOR_ARTICLE_CLSFN_LU FOR vendor_article_clsfn AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('vendor_article_clsfn', OLD.vendor_article_clsfn_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('vendor_article_clsfn', OLD.vendor_article_clsfn_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('vendor_article_clsfn', NEW.vendor_article_clsfn_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_VA_CLSFN_DISCOUNT_ID FOR vendor_article_clsfn_discount BEFORE INSERT AS BEGIN IF (NEW.vendor_article_clsfn_disc_id IS NULL) THEN NEW.vendor_article_clsfn_disc_id = GEN_ID(gen_vendor_article_clsfn_discid, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_VA_CLSFN_DISCOUNT_UO FOR vendor_article_clsfn_discount BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_VA_CLSFN_DISCOUNT_LU FOR vendor_article_clsfn_discount AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('vendor_article_clsfn_discount', OLD.vendor_article_clsfn_disc_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('vendor_article_clsfn_discount', OLD.vendor_article_clsfn_disc_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('vendor_article_clsfn_discount', NEW.vendor_article_clsfn_disc_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_VENDOR_ARTICLE_SITE_ID FOR vendor_article_site BEFORE INSERT AS BEGIN IF (NEW.vendor_article_site_id IS NULL) THEN NEW.vendor_article_site_id = GEN_ID(gen_vendor_article_site_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_VENDOR_ARTICLE_SITE_UO FOR vendor_article_site BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_VENDOR_ARTICLE_SITE_LU FOR vendor_article_site AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('vendor_article_site', OLD.vendor_article_site_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('vendor_article_site', OLD.vendor_article_site_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('vendor_article_site', NEW.vendor_article_site_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_VOUCHER_ID FOR voucher BEFORE INSERT AS BEGIN IF (NEW.voucher_id IS NULL) THEN NEW.voucher_id = GEN_ID(gen_voucher_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_VOUCHER_UO FOR voucher BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_VOUCHER_LU FOR voucher AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('voucher', OLD.voucher_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('voucher', OLD.voucher_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('voucher', NEW.voucher_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_WEBSITE_ID FOR website BEFORE INSERT AS BEGIN IF (NEW.website_id IS NULL) THEN NEW.website_id = GEN_ID(gen_website_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_WEBSITE_UO FOR website BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_WEBSITE_LU FOR website AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('website', OLD.website_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('website', OLD.website_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('website', NEW.website_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_WEBSITE_COLOUR_ID FOR website_colour BEFORE INSERT AS BEGIN IF (NEW.website_colour_id IS NULL) THEN NEW.website_colour_id = GEN_ID(gen_website_colour_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_WEBSITE_COLOUR_UO FOR website_colour BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_WEBSITE_COLOUR_LU FOR website_colour AFTER INSERT OR UPDATE OR DELETE AS BEGIN IF (DELETING) THEN BEGIN INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('website_colour', OLD.website_colour_id, 3); INSERT INTO deleted (table_name, primary_key_id) VALUES ('website_colour', OLD.website_colour_id); END ELSE INSERT INTO transaction_log (table_name, primary_key_id, transaction_type) VALUES ('website_colour', NEW.website_colour_id, IIF(INSERTING, 1, 2)); END^
CREATE TRIGGER TRI_TRANSACTION_LOG_ID FOR transaction_log BEFORE INSERT AS BEGIN IF (NEW.transaction_log_id IS NULL) THEN NEW.transaction_log_id = GEN_ID(gen_transaction_log_id, 1); END^
CREATE TRIGGER TRI_TRANSACTION_LOG_HDR_ID FOR transaction_log_hdr BEFORE INSERT AS BEGIN IF (NEW.transaction_log_hdr_id IS NULL) THEN NEW.transaction_log_hdr_id = GEN_ID(gen_transaction_log_hdr_id, 1); END^
CREATE TRIGGER TRI_DELETED_ID FOR deleted BEFORE INSERT AS BEGIN IF (NEW.deleted_id IS NULL) THEN NEW.deleted_id = GEN_ID(gen_deleted_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_DELETED_UO FOR deleted BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_MULTI_SITE_UPDATE_ID FOR multi_site_update BEFORE INSERT AS BEGIN IF (NEW.multi_site_update_id IS NULL) THEN NEW.multi_site_update_id = GEN_ID(gen_multi_site_update_id, 1); END^
CREATE TRIGGER TRI_SYSTEM_UPGRADE_ID FOR system_upgrade BEFORE INSERT AS BEGIN IF (NEW.system_upgrade_id IS NULL) THEN NEW.system_upgrade_id = GEN_ID(gen_system_upgrade_id, 1); IF (NEW.created_on IS NULL) THEN NEW.created_on = CURRENT_TIMESTAMP; IF (NEW.updated_on IS NULL) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
CREATE TRIGGER TRI_SYSTEM_UPGRADE_UO FOR system_upgrade BEFORE UPDATE AS BEGIN IF (NEW.updated_on IS NOT DISTINCT FROM OLD.updated_on) THEN NEW.updated_on = CURRENT_TIMESTAMP; END^
SET TERM ; ^
