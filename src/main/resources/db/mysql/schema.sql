-- MariaDB/MySQL schema of the web database (hosted mode and the web shop). The tables shared with
-- the company database have its columns in its order, so the web sync (DataPipe: REPLACE INTO ...
-- VALUES by position, and the order download) lines them up. Keys are AUTO_INCREMENT: on MySQL
-- AbstractPersistenceObject inserts without a key and reads the generated one. The tables the web
-- writes orders and customers into also hold master_<key> (the row's id in the company database,
-- 0 until downloaded) and master_created_on (when it was last downloaded). updated_on follows
-- every change. Timestamps are TIMESTAMP, which the JDBC driver returns as java.sql.Timestamp.
-- No stored procedure is called on this database.

CREATE TABLE `activity` (
  `activity_id` INT NOT NULL AUTO_INCREMENT,
  `site_id` INT,
  `till_operator_id` INT,
  `code` VARCHAR(50),
  `description` VARCHAR(1000),
  `action_required_by_site_id` INT,
  `action_required_by_till_op_id` INT,
  `action_required_on` TIMESTAMP NULL DEFAULT NULL,
  `actioned_by_site_id` INT,
  `actioned_by_till_op_id` INT,
  `actioned_on` TIMESTAMP NULL DEFAULT NULL,
  `master_activity_id` INT NULL DEFAULT 0,
  `master_created_on` TIMESTAMP NULL DEFAULT NULL,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`activity_id`)
) ENGINE=InnoDB;

CREATE TABLE `activity_clsfn` (
  `activity_clsfn_id` INT NOT NULL AUTO_INCREMENT,
  `object_id` INT,
  `activity_id` INT,
  `activity_type_domain_id` INT,
  `activity_clsfn_domain_id` INT,
  `master_activity_clsfn_id` INT NULL DEFAULT 0,
  `master_created_on` TIMESTAMP NULL DEFAULT NULL,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`activity_clsfn_id`)
) ENGINE=InnoDB;

CREATE TABLE `address` (
  `address_id` INT NOT NULL AUTO_INCREMENT,
  `address_line1` VARCHAR(100),
  `address_line2` VARCHAR(100),
  `address_line3` VARCHAR(100),
  `county` VARCHAR(100),
  `country` VARCHAR(100),
  `post_code` VARCHAR(20),
  `carriage_region_domain_id` INT,
  `contact` VARCHAR(100),
  `contact_usage_domain_id` INT,
  `telephone` VARCHAR(50),
  `mobile` VARCHAR(50),
  `fax` VARCHAR(50),
  `email_address` VARCHAR(100),
  `web_address` VARCHAR(255),
  `special_instructions` VARCHAR(1000),
  `master_address_id` INT NULL DEFAULT 0,
  `master_created_on` TIMESTAMP NULL DEFAULT NULL,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`address_id`)
) ENGINE=InnoDB;

CREATE TABLE `address_clsfn` (
  `address_clsfn_id` INT NOT NULL AUTO_INCREMENT,
  `object_id` INT,
  `address_id` INT,
  `address_type_domain_id` INT,
  `address_clsfn_domain_id` INT,
  `master_address_clsfn_id` INT NULL DEFAULT 0,
  `master_created_on` TIMESTAMP NULL DEFAULT NULL,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`address_clsfn_id`)
) ENGINE=InnoDB;

CREATE TABLE `article` (
  `article_id` INT NOT NULL AUTO_INCREMENT,
  `article_type_domain_id` INT,
  `article_sub_type_domain_id` INT,
  `carriage_band_domain_id` INT,
  `weight` DECIMAL(9,2),
  `picture_blob_storage_id` INT,
  `full_text_blob_storage_id` INT,
  `notes_blob_storage_id` INT,
  `asin_code` VARCHAR(20),
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`article_id`)
) ENGINE=InnoDB;

CREATE TABLE `attrib` (
  `attrib_id` INT NOT NULL AUTO_INCREMENT,
  `attrib_name` VARCHAR(100),
  `attrib_value_table_name` VARCHAR(31),
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`attrib_id`)
) ENGINE=InnoDB;

CREATE TABLE `attrib_value_boolean` (
  `attrib_value_boolean_id` INT NOT NULL AUTO_INCREMENT,
  `object_id` INT,
  `attrib_id` INT,
  `attrib_clsfn_type_domain_id` INT,
  `attrib_value` SMALLINT,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`attrib_value_boolean_id`)
) ENGINE=InnoDB;

CREATE TABLE `attrib_value_int` (
  `attrib_value_int_id` INT NOT NULL AUTO_INCREMENT,
  `object_id` INT,
  `attrib_id` INT,
  `attrib_clsfn_type_domain_id` INT,
  `attrib_value` INT,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`attrib_value_int_id`)
) ENGINE=InnoDB;

CREATE TABLE `blob_storage` (
  `blob_storage_id` INT NOT NULL AUTO_INCREMENT,
  `blob_item` LONGBLOB,
  `small_blob_item` LONGBLOB,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`blob_storage_id`)
) ENGINE=InnoDB;

CREATE TABLE `channel` (
  `channel_id` INT NOT NULL AUTO_INCREMENT,
  `channel_name` VARCHAR(100),
  `channel_code` VARCHAR(50),
  `channel_type_domain_id` INT,
  `channel_auth_string` VARCHAR(2000),
  `last_successful_feed_date` TIMESTAMP NULL DEFAULT NULL,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`channel_id`)
) ENGINE=InnoDB;

CREATE TABLE `channel_clsfn` (
  `channel_clsfn_id` INT NOT NULL AUTO_INCREMENT,
  `channel_id` INT,
  `object_id` INT,
  `channel_clsfn_domain_id` INT,
  `channel_type_domain_id` INT,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`channel_clsfn_id`)
) ENGINE=InnoDB;

CREATE TABLE `currency` (
  `currency_id` INT NOT NULL AUTO_INCREMENT,
  `description` VARCHAR(50),
  `exchange_rate` DECIMAL(15,4),
  `symbol` VARCHAR(10),
  `currency_code` VARCHAR(10),
  `abbreviation` VARCHAR(10),
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`currency_id`)
) ENGINE=InnoDB;

CREATE TABLE `currency_amount` (
  `currency_amount_id` INT NOT NULL AUTO_INCREMENT,
  `object_id` INT,
  `currency_amount_type_domain_id` INT,
  `currency_amount_clsfn_domain_id` INT,
  `currency_id` INT,
  `amount` DECIMAL(15,2),
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`currency_amount_id`)
) ENGINE=InnoDB;

-- the column order of Downloader's customer pipe (its fixed column list)
CREATE TABLE `customer` (
  `customer_id` INT NOT NULL AUTO_INCREMENT,
  `name` VARCHAR(100),
  `email_address` VARCHAR(100),
  `user_password` LONGBLOB,
  `account_ref` VARCHAR(50),
  `bio_id` VARCHAR(255),
  `bio_blob_storage_id` INT,
  `customer_type_domain_id` INT,
  `web_access_type_domain_id` INT,
  `gender` VARCHAR(10),
  `dob` DATE,
  `marketing_opt_in` SMALLINT,
  `marketing_source_domain_id` INT,
  `credit_limit` DECIMAL(15,2),
  `credit_terms_days` INT,
  `vat_exempt` SMALLINT,
  `vat_number` VARCHAR(50),
  `vat_code_domain_id` INT,
  `discount_percentage` DECIMAL(9,2),
  `master_customer_id` INT NULL DEFAULT 0,
  `master_created_on` TIMESTAMP NULL DEFAULT NULL,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`customer_id`)
) ENGINE=InnoDB;

CREATE TABLE `customer_site` (
  `customer_site_id` INT NOT NULL AUTO_INCREMENT,
  `customer_id` INT,
  `site_id` INT,
  `loyalty_points` INT,
  `master_customer_site_id` INT NULL DEFAULT 0,
  `master_created_on` TIMESTAMP NULL DEFAULT NULL,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`customer_site_id`)
) ENGINE=InnoDB;

CREATE TABLE `discount_scheme` (
  `discount_scheme_id` INT NOT NULL AUTO_INCREMENT,
  `description` VARCHAR(255),
  `offer_start` TIMESTAMP NULL DEFAULT NULL,
  `offer_end` TIMESTAMP NULL DEFAULT NULL,
  `scheme_type_domain_id` INT,
  `root_vendor_article_id` INT,
  `offer_type_domain_id` INT,
  `offer_vendor_article_id` INT,
  `voucher_valid_period_months` INT,
  `discount_percentage` INT,
  `discount_amount` DECIMAL(15,2),
  `activation_type_domain_id` INT,
  `activation_amount` DECIMAL(15,2),
  `scheme_visibility_domain_id` INT,
  `code` VARCHAR(50),
  `receipt_advert_text` VARCHAR(1000),
  `receipt_advert_start` TIMESTAMP NULL DEFAULT NULL,
  `receipt_advert_end` TIMESTAMP NULL DEFAULT NULL,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`discount_scheme_id`)
) ENGINE=InnoDB;

CREATE TABLE `domain_data` (
  `domain_id` INT NOT NULL AUTO_INCREMENT,
  `domain_description` VARCHAR(255),
  `domain_type_domain_id` INT,
  `domain_type_domain_id1` INT,
  `domain_value` DECIMAL(15,2),
  `domain_value1` DECIMAL(15,2),
  `domain_value2` VARCHAR(255),
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`domain_id`)
) ENGINE=InnoDB;

CREATE TABLE `external_ref` (
  `external_ref_id` INT NOT NULL AUTO_INCREMENT,
  `object_id` INT,
  `object_type_domain_id` INT,
  `ext_account_ref` VARCHAR(50),
  `nominal_code` VARCHAR(20),
  `department_code` VARCHAR(20),
  `payment_type_nominal_code` VARCHAR(20),
  `start_date` TIMESTAMP NULL DEFAULT NULL,
  `num_months` INT,
  `repeat_type` INT,
  `status_ind` INT,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`external_ref_id`)
) ENGINE=InnoDB;

CREATE TABLE `list_class` (
  `list_class_id` INT NOT NULL AUTO_INCREMENT,
  `list_class_hdr_id` INT,
  `description` VARCHAR(255),
  `zoom_object_id` INT,
  `filter_string` VARCHAR(1000),
  `filter_vendor_id` INT,
  `filter_checked` SMALLINT,
  `master_list_class_id` INT NULL DEFAULT 0,
  `master_created_on` TIMESTAMP NULL DEFAULT NULL,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`list_class_id`)
) ENGINE=InnoDB;

-- quantity: the wanted quantity of a gift list entry; Uploader's list pipes insert the key after the data columns
CREATE TABLE `list_class_clsfn` (
  `list_class_clsfn_id` INT NOT NULL AUTO_INCREMENT,
  `list_class_id` INT,
  `object_id` INT,
  `list_class_type_domain_id` INT,
  `list_class_clsfn_domain_id` INT,
  `quantity` DECIMAL(15,2),
  `master_list_class_clsfn_id` INT NULL DEFAULT 0,
  `master_created_on` TIMESTAMP NULL DEFAULT NULL,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`list_class_clsfn_id`)
) ENGINE=InnoDB;

CREATE TABLE `list_class_hdr` (
  `list_class_hdr_id` INT NOT NULL AUTO_INCREMENT,
  `description` VARCHAR(255),
  `object_id` INT,
  `quantity` DECIMAL(15,2),
  `list_class_hdr_type_domain_id` INT,
  `list_class_hdr_sub_type_dom_id` INT,
  `list_class_hdr_clsfn_domain_id` INT,
  `list_class_hdr_sub_clsfn_dom_id` INT,
  `list_class_hdr_status_dom_id` INT,
  `master_list_class_hdr_id` INT NULL DEFAULT 0,
  `master_created_on` TIMESTAMP NULL DEFAULT NULL,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`list_class_hdr_id`)
) ENGINE=InnoDB;

CREATE TABLE `list_class_hdr_clsfn` (
  `list_class_hdr_clsfn_id` INT NOT NULL AUTO_INCREMENT,
  `list_class_hdr_id` INT,
  `object_id` INT,
  `sequence` INT,
  `quantity` DECIMAL(15,2),
  `master_list_class_hdr_clsfn_id` INT NULL DEFAULT 0,
  `master_created_on` TIMESTAMP NULL DEFAULT NULL,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`list_class_hdr_clsfn_id`)
) ENGINE=InnoDB;

CREATE TABLE `locks` (
  `locks_id` INT NOT NULL AUTO_INCREMENT,
  `object_ref` VARCHAR(100),
  `vendor_blackbox_ref` VARCHAR(100),
  `locks_type_domain_id` INT,
  `locks_clsfn_domain_id` INT,
  `company_name` VARCHAR(100),
  `site_till_name` VARCHAR(100),
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`locks_id`)
) ENGINE=InnoDB;

CREATE TABLE `meta_tag` (
  `meta_tag_id` INT NOT NULL AUTO_INCREMENT,
  `root_vendor_article_id` INT,
  `page` VARCHAR(255),
  `meta_key` VARCHAR(2000),
  `key_status` INT,
  `description` VARCHAR(2000),
  `desc_status` INT,
  `title` VARCHAR(1000),
  `title_status` INT,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`meta_tag_id`)
) ENGINE=InnoDB;

CREATE TABLE `next_code` (
  `next_code_id` INT NOT NULL AUTO_INCREMENT,
  `next_code` VARCHAR(50),
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`next_code_id`)
) ENGINE=InnoDB;

CREATE TABLE `option_data` (
  `option_id` INT NOT NULL AUTO_INCREMENT,
  `option_hdr_id` INT,
  `description` VARCHAR(255),
  `seq` INT,
  `load` SMALLINT,
  `article_code_suffix` VARCHAR(20),
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`option_id`)
) ENGINE=InnoDB;

CREATE TABLE `option_hdr` (
  `option_hdr_id` INT NOT NULL AUTO_INCREMENT,
  `description` VARCHAR(255),
  `website_display_mode_domain_id` INT,
  `article_code_type_domain_id` INT,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`option_hdr_id`)
) ENGINE=InnoDB;

-- the column order of Downloader's order tracking pipe (its fixed column list)
CREATE TABLE `order_tracking` (
  `order_tracking_id` INT NOT NULL AUTO_INCREMENT,
  `transaction_id` INT,
  `order_tracking_type_domain_id` INT,
  `till_id` INT,
  `master_order_tracking_id` INT NULL DEFAULT 0,
  `master_created_on` TIMESTAMP NULL DEFAULT NULL,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`order_tracking_id`)
) ENGINE=InnoDB;

CREATE TABLE `payment_type` (
  `payment_type_id` INT NOT NULL AUTO_INCREMENT,
  `payment_type_description` VARCHAR(100),
  `change_given` SMALLINT,
  `drawer_kick_required` SMALLINT,
  `allow_zero_payment` SMALLINT,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`payment_type_id`)
) ENGINE=InnoDB;

CREATE TABLE `schedule` (
  `schedule_id` INT NOT NULL AUTO_INCREMENT,
  `schedule_date` TIMESTAMP NULL DEFAULT NULL,
  `schedule_type_domain_id` INT,
  `transaction_id` INT,
  `site_id` INT,
  `drop_no` INT,
  `drop_size` INT,
  `vehicle_domain_id` INT,
  `vehicle_seq` INT,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`schedule_id`)
) ENGINE=InnoDB;

CREATE TABLE `session` (
  `session_id` INT NOT NULL AUTO_INCREMENT,
  `session_from` TIMESTAMP NULL DEFAULT NULL,
  `session_to` TIMESTAMP NULL DEFAULT NULL,
  `till_id` INT,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`session_id`)
) ENGINE=InnoDB;

CREATE TABLE `session_declaration` (
  `session_declaration_id` INT NOT NULL AUTO_INCREMENT,
  `session_id` INT,
  `declaration_type_domain_id` INT,
  `till_operator_id` INT,
  `payment_type_id` INT,
  `denomination_domain_id` INT,
  `denomination_count` INT,
  `denomination_amount` DECIMAL(15,2),
  `total_amount_def_currency` DECIMAL(15,2),
  `people_counter_reading` INT,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`session_declaration_id`)
) ENGINE=InnoDB;

CREATE TABLE `site` (
  `site_id` INT NOT NULL AUTO_INCREMENT,
  `site_name` VARCHAR(100),
  `site_code` VARCHAR(20),
  `site_type_domain_id` INT,
  `site_region_domain_id` INT,
  `generators_start_id` INT,
  `article_code_prefix` VARCHAR(10),
  `ebay_token` VARCHAR(2000),
  `ebay_token_expires` TIMESTAMP NULL DEFAULT NULL,
  `sync_level` INT,
  `profile_domain_id` INT,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`site_id`)
) ENGINE=InnoDB;

CREATE TABLE `site_clsfn` (
  `site_clsfn_id` INT NOT NULL AUTO_INCREMENT,
  `site_id1` INT,
  `site_id2` INT,
  `site_clsfn_domain_id` INT,
  `site_type_domain_id` INT,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`site_clsfn_id`)
) ENGINE=InnoDB;

CREATE TABLE `stock_movement` (
  `stock_movement_id` INT NOT NULL AUTO_INCREMENT,
  `article_id` INT,
  `quantity_accepted` DECIMAL(15,2),
  `quantity_rejected` DECIMAL(15,2),
  `reason_code_domain_id` INT,
  `short_note` VARCHAR(255),
  `site_id` INT,
  `till_operator_id` INT,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`stock_movement_id`)
) ENGINE=InnoDB;

CREATE TABLE `stock_take` (
  `stock_take_id` INT NOT NULL AUTO_INCREMENT,
  `stock_take_date` TIMESTAMP NULL DEFAULT NULL,
  `site_id` INT,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`stock_take_id`)
) ENGINE=InnoDB;

CREATE TABLE `stock_take_article` (
  `stock_take_article_id` INT NOT NULL AUTO_INCREMENT,
  `stock_take_id` INT,
  `article_id` INT,
  `stock_take_quantity` DECIMAL(15,2),
  `previous_quantity` DECIMAL(15,2),
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`stock_take_article_id`)
) ENGINE=InnoDB;

CREATE TABLE `system_code` (
  `system_code_id` INT NOT NULL AUTO_INCREMENT,
  `site_id` INT,
  `till_id` INT,
  `code_type_id` INT,
  `access_type_id` INT,
  `code1` VARCHAR(255),
  `code2` VARCHAR(255),
  `group_code` VARCHAR(50),
  `vendor_article_id` INT,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`system_code_id`)
) ENGINE=InnoDB;

CREATE TABLE `text_override` (
  `text_override_id` INT NOT NULL AUTO_INCREMENT,
  `language_domain_id` INT,
  `text_override_key` VARCHAR(50),
  `override_text` VARCHAR(4000),
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`text_override_id`)
) ENGINE=InnoDB;

CREATE TABLE `till` (
  `till_id` INT NOT NULL AUTO_INCREMENT,
  `till_name` VARCHAR(100),
  `site_id` INT,
  `article_code_prefix` VARCHAR(10),
  `generators_start_id` INT,
  `profile_domain_id` INT,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`till_id`)
) ENGINE=InnoDB;

CREATE TABLE `till_operator` (
  `till_operator_id` INT NOT NULL AUTO_INCREMENT,
  `till_operator_name` VARCHAR(100),
  `nickname` VARCHAR(50),
  `site_id` INT,
  `swipe_code` VARCHAR(50),
  `status_domain_id` INT,
  `bio_blob_storage_id` INT,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`till_operator_id`)
) ENGINE=InnoDB;

CREATE TABLE `transaction_channel` (
  `transaction_channel_id` INT NOT NULL AUTO_INCREMENT,
  `transaction_id` INT,
  `channel_id` INT,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`transaction_channel_id`)
) ENGINE=InnoDB;

-- Downloader's order pipe sends column 4 (session_id) as 0 and maps column 5 (object_id) to the web customer
CREATE TABLE `transaction_hdr` (
  `transaction_id` INT NOT NULL AUTO_INCREMENT,
  `transaction_date` TIMESTAMP NULL DEFAULT NULL,
  `till_id` INT,
  `session_id` INT,
  `object_id` INT,
  `num_items` DECIMAL(15,2),
  `sub_total_items` DECIMAL(15,2),
  `discount_type_domain_id` INT,
  `discount_reason_domain_id` INT,
  `discount_reason_description` VARCHAR(255),
  `discount_percentage` DECIMAL(9,2),
  `discount_scheme_id` INT,
  `discount_amount` DECIMAL(15,2),
  `sub_total_vouchers` DECIMAL(15,2),
  `sub_total` DECIMAL(15,2),
  `total` DECIMAL(15,2),
  `vat` DECIMAL(15,2),
  `nett_price_mode` SMALLINT,
  `total_payment_received` DECIMAL(15,2),
  `change_given` DECIMAL(15,2),
  `transaction_total` DECIMAL(15,2),
  `transaction_total_def_currency` DECIMAL(15,2),
  `transaction_type_domain_id` INT,
  `transaction_sub_type_domain_id` INT,
  `currency_id` INT,
  `exchange_rate` DECIMAL(15,4),
  `till_operator_id` INT,
  `selling_brand_domain_id` INT,
  `delivery_charge` DECIMAL(15,2),
  `payment_trans_id` VARCHAR(100),
  `master_transaction_id` INT NULL DEFAULT 0,
  `master_created_on` TIMESTAMP NULL DEFAULT NULL,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`transaction_id`)
) ENGINE=InnoDB;

CREATE TABLE `transaction_info` (
  `transaction_info_id` INT NOT NULL AUTO_INCREMENT,
  `transaction_id` INT,
  `payment_gateway_txn_id` VARCHAR(55),
  `payment_gateway_security_key` VARCHAR(55),
  `primary_email_address` VARCHAR(85),
  `basket_description` VARCHAR(255),
  `basket_total` DECIMAL(15,2),
  `transaction_completed` SMALLINT,
  `num_payment_attempts` INT,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`transaction_info_id`)
) ENGINE=InnoDB;

CREATE TABLE `transaction_line` (
  `transaction_line_id` INT NOT NULL AUTO_INCREMENT,
  `transaction_id` INT,
  `transaction_line_type_domain_id` INT,
  `trans_line_status_domain_id` INT,
  `trans_line_status_date` TIMESTAMP NULL DEFAULT NULL,
  `vendor_article_id` INT,
  `description` VARCHAR(255),
  `quantity` DECIMAL(15,2),
  `unit_price` DECIMAL(15,2),
  `quantity_price` DECIMAL(15,2),
  `discount_amount` DECIMAL(15,2),
  `sale_price` DECIMAL(15,2),
  `payment_received` DECIMAL(15,2),
  `payment_received_def_currency` DECIMAL(15,2),
  `wrapping_type_domain_id` INT,
  `wrapping_price` DECIMAL(15,2),
  `message_type_domain_id` INT,
  `message_text` VARCHAR(1000),
  `message_price` DECIMAL(15,2),
  `vat` DECIMAL(15,2),
  `vat_received` DECIMAL(15,2),
  `vat_received_def_currency` DECIMAL(15,2),
  `purchase_price` DECIMAL(15,2),
  `purchase_price_vat` DECIMAL(15,2),
  `parent_vendor_article_id` INT,
  `master_transaction_line_id` INT NULL DEFAULT 0,
  `master_created_on` TIMESTAMP NULL DEFAULT NULL,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`transaction_line_id`)
) ENGINE=InnoDB;

CREATE TABLE `transaction_line_discount` (
  `transaction_line_discount_id` INT NOT NULL AUTO_INCREMENT,
  `transaction_line_id` INT,
  `discount_type_domain_id` INT,
  `discount_reason_domain_id` INT,
  `discount_scheme_id` INT,
  `discount_percentage` DECIMAL(9,2),
  `discount_amount` DECIMAL(15,2),
  `description` VARCHAR(255),
  `master_transaction_line_discount_id` INT NULL DEFAULT 0,
  `master_created_on` TIMESTAMP NULL DEFAULT NULL,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`transaction_line_discount_id`)
) ENGINE=InnoDB;

CREATE TABLE `transaction_line_serial` (
  `transaction_line_serial_id` INT NOT NULL AUTO_INCREMENT,
  `transaction_line_id` INT,
  `serial_number` VARCHAR(100),
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`transaction_line_serial_id`)
) ENGINE=InnoDB;

CREATE TABLE `transaction_line_status` (
  `transaction_line_status_id` INT NOT NULL AUTO_INCREMENT,
  `tran_line_status_type_domain_id` INT,
  `transaction_line_id` INT,
  `site_id` INT,
  `quantity` DECIMAL(15,2),
  `stock_movement_id` INT,
  `vendor_article_id` INT,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`transaction_line_status_id`)
) ENGINE=InnoDB;

CREATE TABLE `transaction_payment` (
  `transaction_payment_id` INT NOT NULL AUTO_INCREMENT,
  `transaction_id` INT,
  `payment_type_id` INT,
  `amount_tendered` DECIMAL(15,2),
  `vat` DECIMAL(15,2),
  `amount_due` DECIMAL(15,2),
  `amount_due_currency_id` INT,
  `amount_due_exchange_rate` DECIMAL(15,4),
  `currency_amount_tendered_cur_id` INT,
  `currency_amount_tendered` DECIMAL(15,2),
  `currency_amount_tendered_exrate` DECIMAL(15,4),
  `payment_date` TIMESTAMP NULL DEFAULT NULL,
  `till_id` INT,
  `master_transaction_payment_id` INT NULL DEFAULT 0,
  `master_created_on` TIMESTAMP NULL DEFAULT NULL,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`transaction_payment_id`)
) ENGINE=InnoDB;

CREATE TABLE `transaction_payment_desc` (
  `transaction_payment_desc_id` INT NOT NULL AUTO_INCREMENT,
  `transaction_payment_id` INT,
  `description` VARCHAR(1000),
  `master_transaction_payment_desc_id` INT NULL DEFAULT 0,
  `master_created_on` TIMESTAMP NULL DEFAULT NULL,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`transaction_payment_desc_id`)
) ENGINE=InnoDB;

-- the column order of Downloader's transaction ref pipe (its fixed column list)
CREATE TABLE `transaction_ref` (
  `transaction_ref_id` INT NOT NULL AUTO_INCREMENT,
  `transaction_id` INT,
  `ref_type_domain_id` INT,
  `ref_domain_id` INT,
  `ref_code` VARCHAR(100),
  `ref_description` VARCHAR(255),
  `ref_value` VARCHAR(255),
  `master_transaction_ref_id` INT NULL DEFAULT 0,
  `master_created_on` TIMESTAMP NULL DEFAULT NULL,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`transaction_ref_id`)
) ENGINE=InnoDB;

CREATE TABLE `vendor` (
  `vendor_id` INT NOT NULL AUTO_INCREMENT,
  `vendor_code` VARCHAR(50),
  `vendor_description` VARCHAR(255),
  `vat_number` VARCHAR(50),
  `vat_code_domain_id` INT,
  `min_order_value` DECIMAL(15,2),
  `min_order_value_carriage_paid` DECIMAL(15,2),
  `carriage_cost` DECIMAL(15,2),
  `discount_percentage` DECIMAL(9,2),
  `account_ref` VARCHAR(50),
  `blackbox_ref` VARCHAR(100),
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`vendor_id`)
) ENGINE=InnoDB;

CREATE TABLE `vendor_article` (
  `vendor_article_id` INT NOT NULL AUTO_INCREMENT,
  `vendor_id` INT,
  `article_id` INT,
  `vendor_article_code` VARCHAR(50),
  `reorder_code` VARCHAR(50),
  `description` VARCHAR(1000),
  `short_description` VARCHAR(255),
  `vat_code_domain_id` INT,
  `barcode` VARCHAR(50),
  `preferred_vendor_article_id` INT,
  `rrp` DECIMAL(15,2),
  `price` DECIMAL(15,2),
  `price_adj` DECIMAL(15,2),
  `reorder_level` DECIMAL(15,2),
  `max_order_level` DECIMAL(15,2),
  `min_qty_per_pack` DECIMAL(15,2),
  `order_type_domain_id` INT,
  `hot_key_code` INT,
  `bin_loc_code` VARCHAR(50),
  `group_code` VARCHAR(50),
  `replenish` SMALLINT,
  `site_id` INT,
  `brand_domain_id` INT,
  `manufacturer_code` VARCHAR(50),
  `quantity` DECIMAL(15,2),
  `last_stock_take_date` TIMESTAMP NULL DEFAULT NULL,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`vendor_article_id`)
) ENGINE=InnoDB;

CREATE TABLE `vendor_article_chan_attribs` (
  `vendor_article_chan_attrib_id` INT NOT NULL AUTO_INCREMENT,
  `vendor_article_id` INT,
  `channel_id` INT,
  `article_attrib_name` INT,
  `article_attrib_value` VARCHAR(4000),
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`vendor_article_chan_attrib_id`)
) ENGINE=InnoDB;

CREATE TABLE `vendor_article_channel` (
  `vendor_article_channel_id` INT NOT NULL AUTO_INCREMENT,
  `vendor_article_id` INT,
  `channel_id` INT,
  `batch_id` VARCHAR(100),
  `batch_item_id` VARCHAR(100),
  `last_successful_submit` TIMESTAMP NULL DEFAULT NULL,
  `last_submit` TIMESTAMP NULL DEFAULT NULL,
  `last_submit_status` VARCHAR(255),
  `response_status` VARCHAR(1000),
  `feed_type_id` INT,
  `submit_type` INT,
  `channel_sku` VARCHAR(100),
  `fee` DECIMAL(15,2),
  `last_successful_submit_expires` TIMESTAMP NULL DEFAULT NULL,
  `vendor_article_clsfn_id` INT,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`vendor_article_channel_id`)
) ENGINE=InnoDB;

CREATE TABLE `vendor_article_clsfn` (
  `vendor_article_clsfn_id` INT NOT NULL AUTO_INCREMENT,
  `vendor_article_id1` INT,
  `vendor_article_id2` INT,
  `option_id` INT,
  `override_price` DECIMAL(15,2),
  `override_quantity` DECIMAL(15,2),
  `override_reorder_level` DECIMAL(15,2),
  `override_short_description` VARCHAR(255),
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`vendor_article_clsfn_id`)
) ENGINE=InnoDB;

CREATE TABLE `vendor_article_clsfn_discount` (
  `vendor_article_clsfn_disc_id` INT NOT NULL AUTO_INCREMENT,
  `discount_scheme_id` INT,
  `vendor_article_clsfn_id` INT,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`vendor_article_clsfn_disc_id`)
) ENGINE=InnoDB;

CREATE TABLE `vendor_article_site` (
  `vendor_article_site_id` INT NOT NULL AUTO_INCREMENT,
  `vendor_article_id` INT,
  `site_id` INT,
  `price` DECIMAL(15,2),
  `quantity` DECIMAL(15,2),
  `last_stock_take_date` TIMESTAMP NULL DEFAULT NULL,
  `reorder_level` DECIMAL(15,2),
  `max_order_level` DECIMAL(15,2),
  `replenish` SMALLINT,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`vendor_article_site_id`)
) ENGINE=InnoDB;

CREATE TABLE `voucher` (
  `voucher_id` INT NOT NULL AUTO_INCREMENT,
  `voucher_code` VARCHAR(50),
  `voucher_key` VARCHAR(100),
  `expiry_date` TIMESTAMP NULL DEFAULT NULL,
  `voucher_type_domain_id` INT,
  `transaction_line_id` INT,
  `discount_scheme_id` INT,
  `redeemed_date` TIMESTAMP NULL DEFAULT NULL,
  `redeemed_on_trans_payment_id` INT,
  `redeemed_points` INT,
  `amount_def_currency` DECIMAL(15,2),
  `master_voucher_id` INT NULL DEFAULT 0,
  `master_created_on` TIMESTAMP NULL DEFAULT NULL,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`voucher_id`)
) ENGINE=InnoDB;

-- the types of Website.getSchemaCreateSql
CREATE TABLE `website` (
  `website_id` INT NOT NULL AUTO_INCREMENT,
  `description` VARCHAR(50),
  `website_url` VARCHAR(255),
  `application_folder` VARCHAR(55),
  `db_ip_address` VARCHAR(15),
  `db_name` VARCHAR(100),
  `db_user_name` VARCHAR(100),
  `db_pool_size` INT,
  `payment_status_domain_id` INT,
  `website_title` VARCHAR(255),
  `carriage_paid_order_value` DECIMAL(15,2),
  `carriage_mode` VARCHAR(5),
  `epayment_services_provider` VARCHAR(55),
  `epayment_user_id` VARCHAR(255),
  `epayment_store_id` VARCHAR(255),
  `epayment_security_key` VARCHAR(512),
  `email_to_customers_from` VARCHAR(255),
  `email_to_customers_bcc` VARCHAR(255),
  `code_to_use_as_primary_code` CHAR(1),
  `show_text_on_groups` SMALLINT,
  `show_categories_on_homepage` SMALLINT,
  `show_out_of_stock_items` SMALLINT,
  `allways_show_in_stock` SMALLINT,
  `offer_gift_wrapping` SMALLINT,
  `offer_hand_writing` SMALLINT,
  `default_customer_access` CHAR(1),
  `customer_access_after_reg` CHAR(1),
  `website_mode` CHAR(1),
  `auto_suggest_meta_keywords` SMALLINT,
  `auto_suggest_meta_desc` SMALLINT,
  `meta_keyword_prefix` VARCHAR(255),
  `meta_desc_prefix` VARCHAR(255),
  `num_stock_items_across` SMALLINT,
  `num_stock_items_down` SMALLINT,
  `group_image_size` SMALLINT,
  `stock_image_size` SMALLINT,
  `address_lookup_account_code` VARCHAR(255),
  `address_lookup_license_key` VARCHAR(255),
  `root_vendor_article_id` INT,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`website_id`)
) ENGINE=InnoDB;

CREATE TABLE `website_colour` (
  `website_colour_id` INT NOT NULL AUTO_INCREMENT,
  `website_id` INT,
  `object_to_colour_domain_id` INT,
  `colour` VARCHAR(20),
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`website_colour_id`)
) ENGINE=InnoDB;

CREATE TABLE `transaction_log` (
  `transaction_log_id` INT NOT NULL AUTO_INCREMENT,
  `table_name` VARCHAR(55),
  `primary_key_id` INT,
  `transaction_type` SMALLINT,
  `created_on` TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (`transaction_log_id`)
) ENGINE=InnoDB;

-- Tables of the web database alone. The index tables (master_*_index, full_text_index,
-- session_persistence, meta_redirect, vendor_article_static_component) are dropped and rebuilt by
-- model.website.WebsiteInitialiser / WebsiteTables; they are created here as well so the web
-- shop can query them before its first initialisation.
CREATE TABLE `master_article_index` (
  `vendor_article_id` INT NOT NULL DEFAULT 0,
  `root_vendor_article_id` INT NOT NULL DEFAULT 2,
  `master_vendor_article_id` INT NOT NULL DEFAULT 0,
  `visible_master_vendor_article_id` INT NULL DEFAULT NULL,
  `cache_price` FLOAT NULL DEFAULT NULL,
  `cache_price_from` FLOAT NULL DEFAULT NULL,
  `cache_price_to` FLOAT NULL DEFAULT NULL,
  `cache_discount_desc` VARCHAR(100) NULL DEFAULT NULL,
  `cache_is_leaf` BOOLEAN NULL DEFAULT NULL,
  `cache_option_id1` INT NULL DEFAULT NULL,
  `cache_option_id2` INT NULL DEFAULT NULL,
  `cache_option_id3` INT NULL DEFAULT NULL,
  `cache_option_id4` INT NULL DEFAULT NULL,
  `cache_option_desc1` VARCHAR(100) NULL DEFAULT NULL,
  `cache_option_desc2` VARCHAR(100) NULL DEFAULT NULL,
  `cache_option_desc3` VARCHAR(100) NULL DEFAULT NULL,
  `cache_option_desc4` VARCHAR(100) NULL DEFAULT NULL,
  `cache_website_display_mode_domain_id` INT NULL DEFAULT NULL,
  `cache_override_quantity` FLOAT NULL DEFAULT NULL,
  `cache_ratings_count` INT NULL DEFAULT NULL,
  `cache_ratings_average` FLOAT NULL DEFAULT NULL,
  `cache_is_visible_as_listing` BOOLEAN NULL DEFAULT 0,
  `cache_is_featured` BOOLEAN NULL DEFAULT 0,
  `cache_article_type_domain_id` INT NULL DEFAULT NULL,
  `cache_quantity` INT NULL DEFAULT NULL,
  `cache_visible_quantity` INT NULL DEFAULT NULL,
  `cache_reserved_quantity` INT NULL DEFAULT NULL,
  `cache_picture_blob_storage_id` INT NULL DEFAULT NULL,
  `cache_picture_bs_created_on` TIMESTAMP NULL DEFAULT NULL,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NOT NULL DEFAULT 'system',
  PRIMARY KEY (`vendor_article_id`, `root_vendor_article_id`),
  KEY `ndx_mai_master_va_id_root_id` (`master_vendor_article_id`, `root_vendor_article_id`),
  KEY `ndx_mai_v_master_va_id_root_id` (`visible_master_vendor_article_id`, `root_vendor_article_id`)
) ENGINE=InnoDB;
CREATE TABLE `master_clsfn_index` (
  `vendor_article_id` INT NOT NULL DEFAULT 0,
  `root_vendor_article_id` INT NOT NULL DEFAULT 2,
  `parent_vendor_article_id` INT NOT NULL DEFAULT 0,
  `menu_level` INT NOT NULL DEFAULT 0,
  `cache_short_description` VARCHAR(255) NULL DEFAULT NULL,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NOT NULL DEFAULT 'system',
  PRIMARY KEY (`vendor_article_id`, `root_vendor_article_id`),
  KEY `ndx_mci_parent_vendor_article_id` (`parent_vendor_article_id`, `root_vendor_article_id`)
) ENGINE=InnoDB;
CREATE TABLE `master_clsfn_and_options_index` (
  `vendor_article_id` INT NOT NULL DEFAULT 0,
  `root_vendor_article_id` INT NOT NULL DEFAULT 2,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NOT NULL DEFAULT 'system',
  PRIMARY KEY (`vendor_article_id`, `root_vendor_article_id`)
) ENGINE=InnoDB;
CREATE TABLE `master_list_class_index` (
  `root_vendor_article_id` INT NOT NULL DEFAULT 0,
  `list_class_clsfn_domain_id` INT NOT NULL DEFAULT 0,
  `list_class_type_domain_id` INT NOT NULL DEFAULT 0,
  `list_class_hdr_id` INT NOT NULL DEFAULT 0,
  `list_class_id` INT NOT NULL DEFAULT 0,
  `description` VARCHAR(255) NULL DEFAULT NULL,
  `member_count` INT NULL DEFAULT NULL,
  `visible_member_count` INT NULL DEFAULT NULL,
  PRIMARY KEY (`root_vendor_article_id`, `list_class_clsfn_domain_id`, `list_class_type_domain_id`, `list_class_hdr_id`, `list_class_id`)
) ENGINE=InnoDB;
CREATE TABLE `master_image_index` (
  `blob_storage_id` INT NOT NULL DEFAULT 0,
  `max_dim` INT NOT NULL DEFAULT 0,
  `root_vendor_article_id` INT NOT NULL DEFAULT 2,
  `is_on_media_service` BOOLEAN NOT NULL DEFAULT 0,
  `width` INT NOT NULL DEFAULT 0,
  `height` INT NOT NULL DEFAULT 0,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NOT NULL DEFAULT 'system',
  PRIMARY KEY (`blob_storage_id`, `max_dim`, `root_vendor_article_id`)
) ENGINE=InnoDB;
CREATE TABLE `master_recursed_category_index` (
  `master_category_vendor_article_id` INT NOT NULL,
  `child_category_vendor_article_id` INT NOT NULL,
  PRIMARY KEY (`master_category_vendor_article_id`, `child_category_vendor_article_id`)
) ENGINE=InnoDB;
CREATE TABLE `master_recursed_article_index` (
  `category_vendor_article_id` INT NOT NULL,
  `vendor_article_id` INT NOT NULL,
  `vendor_article_clsfn_id` INT NOT NULL,
  PRIMARY KEY (`vendor_article_id`, `category_vendor_article_id`)
) ENGINE=InnoDB;
CREATE TABLE `master_recursed_opt_index` (
  `vendor_article_id` INT NOT NULL,
  `opt_id` INT NOT NULL,
  `level` INT NOT NULL,
  PRIMARY KEY (`vendor_article_id`, `opt_id`)
) ENGINE=InnoDB;
CREATE TABLE `master_review_index` (
  `master_review_index_id` INT NOT NULL AUTO_INCREMENT,
  `vendor_article_id` INT NOT NULL,
  `master_vendor_article_id` INT NULL DEFAULT NULL,
  `average_review_score` FLOAT NULL DEFAULT NULL,
  `number_of_reviews` INT NULL DEFAULT NULL,
  PRIMARY KEY (`master_review_index_id`),
  KEY `ndx_mri_vendor_article_id` (`vendor_article_id`)
) ENGINE=InnoDB;
CREATE TABLE `full_text_index` (
  `vendor_article_id` INT NOT NULL PRIMARY KEY,
  `body` TEXT,
  FULLTEXT (`body`)
) ENGINE=MyISAM;
CREATE TABLE `session_persistence` (
  `session_persistence_id` INT NOT NULL AUTO_INCREMENT,
  `transaction_id` INT NULL DEFAULT NULL,
  `customer_id` INT NULL DEFAULT NULL,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (`session_persistence_id`)
) ENGINE=InnoDB;
CREATE TABLE `meta_redirect` (
  `meta_redirect_id` INT NOT NULL AUTO_INCREMENT,
  `oldURL` VARCHAR(255) NULL DEFAULT NULL,
  `newURI` VARCHAR(255) NULL DEFAULT NULL,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (`meta_redirect_id`),
  KEY `ndx_meta_redirect_old_url` (`oldURL`)
) ENGINE=InnoDB;
CREATE TABLE `vendor_article_static_component` (
  `vendor_article_static_component_id` INT NOT NULL AUTO_INCREMENT,
  `root_vendor_article_id` INT NOT NULL DEFAULT 9,
  `vendor_article_id` INT NOT NULL DEFAULT 0,
  `master_vendor_article_id` INT NOT NULL DEFAULT 0,
  `type` VARCHAR(50) NULL DEFAULT NULL,
  `url` TEXT,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `created_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NOT NULL DEFAULT 'website',
  PRIMARY KEY (`vendor_article_static_component_id`)
) ENGINE=MyISAM;

-- stock the web reserves for baskets and gift lists, next to vendor_article.quantity
CREATE TABLE `vendor_article_stock_adj` (
  `vendor_article_stock_adj_id` INT NOT NULL AUTO_INCREMENT,
  `vendor_article_id` INT NOT NULL,
  `transaction_id` INT NULL DEFAULT NULL,
  `transaction_line_id` INT NULL DEFAULT NULL,
  `quantity` DECIMAL(15,2) NULL DEFAULT NULL,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (`vendor_article_stock_adj_id`),
  KEY `ndx_vasa_vendor_article_id` (`vendor_article_id`)
) ENGINE=InnoDB;
CREATE TABLE `vendor_article_stock_list_adj` (
  `vendor_article_stock_list_adj_id` INT NOT NULL AUTO_INCREMENT,
  `vendor_article_id` INT NOT NULL,
  `list_class_id` INT NULL DEFAULT NULL,
  `transaction_id` INT NULL DEFAULT NULL,
  `transaction_line_id` INT NULL DEFAULT NULL,
  `quantity` DECIMAL(15,2) NULL DEFAULT NULL,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (`vendor_article_stock_list_adj_id`),
  KEY `ndx_vasla_vendor_article_id` (`vendor_article_id`)
) ENGINE=InnoDB;
CREATE TABLE `vendor_article_review` (
  `vendor_article_review_id` INT NOT NULL AUTO_INCREMENT,
  `root_vendor_article_id` INT NULL DEFAULT NULL,
  `vendor_article_id` INT NULL DEFAULT NULL,
  `master_vendor_article_id` INT NULL DEFAULT NULL,
  `reviewer_name` VARCHAR(100) NULL DEFAULT NULL,
  `review_tag_line` VARCHAR(255) NULL DEFAULT NULL,
  `review_score` INT NULL DEFAULT NULL,
  `review_text` TEXT,
  `review_approved` SMALLINT NOT NULL DEFAULT 0,
  `review_helps` INT NOT NULL DEFAULT 0,
  `total_views` INT NOT NULL DEFAULT 0,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (`vendor_article_review_id`)
) ENGINE=InnoDB;
-- payment references handed to the payment providers; Uploader keeps the ids above the shop's
CREATE TABLE `trans_payment_ref` (
  `trans_payment_ref_id` INT NOT NULL AUTO_INCREMENT,
  `trans_payment_ref` VARCHAR(255) NULL DEFAULT NULL,
  `updated_on` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (`trans_payment_ref_id`)
) ENGINE=InnoDB;
-- the time of the last upload, one row per created_by token
CREATE TABLE `last_upload` (
  `last_upload_id` INT NOT NULL AUTO_INCREMENT,
  `updated_on` TIMESTAMP NULL DEFAULT NULL,
  `created_by` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`last_upload_id`)
) ENGINE=InnoDB;
CREATE TABLE `country_index` (
  `country_id` INT NOT NULL AUTO_INCREMENT,
  `description` VARCHAR(100) NULL DEFAULT NULL,
  `iso_code_alpha_1` VARCHAR(3) NULL DEFAULT NULL,
  `iso_code_alpha_2` VARCHAR(3) NULL DEFAULT NULL,
  `iso_code_numeric` VARCHAR(3) NULL DEFAULT NULL,
  PRIMARY KEY (`country_id`)
) ENGINE=InnoDB;
CREATE TABLE `country_clsfn` (
  `country_clsfn_id` INT NOT NULL AUTO_INCREMENT,
  `country_id` INT NULL DEFAULT NULL,
  `region_id` INT NULL DEFAULT NULL,
  `postcode_only` VARCHAR(20) NULL DEFAULT NULL,
  `postcode_extra` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`country_clsfn_id`)
) ENGINE=InnoDB;
CREATE TABLE `website_design` (
  `website_design_id` INT NOT NULL AUTO_INCREMENT,
  `root_vendor_article_id` INT NULL DEFAULT NULL,
  `button_color1` VARCHAR(20) NULL DEFAULT NULL,
  `background_color1` VARCHAR(20) NULL DEFAULT NULL,
  `form_color1` VARCHAR(20) NULL DEFAULT NULL,
  `menu_color1` VARCHAR(20) NULL DEFAULT NULL,
  `footer_color1` VARCHAR(20) NULL DEFAULT NULL,
  `button_text1` VARCHAR(20) NULL DEFAULT NULL,
  `background_text1` VARCHAR(20) NULL DEFAULT NULL,
  `form_text1` VARCHAR(20) NULL DEFAULT NULL,
  `footer_text1` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`website_design_id`)
) ENGINE=InnoDB;
CREATE TABLE `EmailTemplates` (
  `txtName` VARCHAR(100) NOT NULL,
  `txtSubject` VARCHAR(255) NULL DEFAULT NULL,
  `txtMessage` TEXT,
  PRIMARY KEY (`txtName`)
) ENGINE=InnoDB;
-- the interconnect web service's block list (its own config database in a hosted set-up)
CREATE TABLE `blocklist` (
  `blocklist_id` INT NOT NULL AUTO_INCREMENT,
  `company_name` VARCHAR(100) NOT NULL,
  `till_name` VARCHAR(100) NOT NULL DEFAULT 'ALL',
  `instruction` VARCHAR(20) NULL DEFAULT NULL,
  PRIMARY KEY (`blocklist_id`)
) ENGINE=InnoDB;
