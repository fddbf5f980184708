-- The interconnect sync service's config database (ConfigManager; -Dir.ws.configdb.url names it,
-- InterconnectWebservice on config-db.example by default).
-- blocklist: an instruction for a company's tills, 'ALL' matching every company or till. BLOCK keeps
-- the tills from syncing unless ALLOW stands beside it; CLOSED marks the company's account closed;
-- any other instruction is handed to the till (Sync.getBlockListInstructions).
CREATE TABLE blocklist (
  company_name VARCHAR(100) NOT NULL,
  till_name VARCHAR(100) NOT NULL,
  instruction VARCHAR(100) NOT NULL
);
