-- ShipBox Mail on-device database. AppDatabase runs every statement on each open, so each one
-- must be safe to repeat. Statements that name FTS5 or messages_fts are applied apart, in one
-- transaction, and may fail on a SQLite without FTS5; plain CREATE INDEX statements are optional.

CREATE TABLE IF NOT EXISTS app_meta (
  key         TEXT PRIMARY KEY,
  value       TEXT,
  updated_at  TEXT NOT NULL DEFAULT (strftime('%Y-%m-%dT%H:%M:%fZ', 'now'))
);

-- One row per domain; extra mailboxes of the domain are identities.
CREATE TABLE IF NOT EXISTS accounts (
  id             TEXT PRIMARY KEY,
  domain         TEXT NOT NULL,
  local_part     TEXT NOT NULL,
  display_name   TEXT,
  primary_email  TEXT NOT NULL,
  relay_user_id  TEXT,
  device_id      TEXT,
  dns_state      TEXT NOT NULL DEFAULT 'pending',
  created_at     TEXT NOT NULL DEFAULT (strftime('%Y-%m-%dT%H:%M:%fZ', 'now')),
  updated_at     TEXT NOT NULL DEFAULT (strftime('%Y-%m-%dT%H:%M:%fZ', 'now'))
);

CREATE TABLE IF NOT EXISTS identities (
  id                      TEXT PRIMARY KEY,
  account_id              TEXT NOT NULL REFERENCES accounts (id) ON DELETE CASCADE,
  email                   TEXT NOT NULL,
  display_name            TEXT,
  is_default              INTEGER NOT NULL DEFAULT 0 CHECK (is_default IN (0, 1)),
  signature_text          TEXT,
  relay_mailbox_verified  INTEGER NOT NULL DEFAULT 0,
  created_at              TEXT NOT NULL DEFAULT (strftime('%Y-%m-%dT%H:%M:%fZ', 'now')),
  updated_at              TEXT NOT NULL DEFAULT (strftime('%Y-%m-%dT%H:%M:%fZ', 'now'))
);

CREATE TABLE IF NOT EXISTS node_status (
  account_id            TEXT PRIMARY KEY REFERENCES accounts (id) ON DELETE CASCADE,
  connected             INTEGER NOT NULL DEFAULT 0,
  mx_ready              INTEGER NOT NULL DEFAULT 0,
  session_id            TEXT,
  last_error            TEXT,
  protocol_v            INTEGER,
  last_connected_at     TEXT,
  last_disconnected_at  TEXT,
  last_heartbeat_at     TEXT,
  updated_at            TEXT NOT NULL DEFAULT (strftime('%Y-%m-%dT%H:%M:%fZ', 'now'))
);

-- token_ciphertext holds DeviceCrypto output (older rows may still hold plaintext).
CREATE TABLE IF NOT EXISTS session_tokens (
  id                TEXT PRIMARY KEY,
  account_id        TEXT NOT NULL REFERENCES accounts (id) ON DELETE CASCADE,
  kind              TEXT NOT NULL,
  token_ciphertext  BLOB NOT NULL,
  scopes_json       TEXT,
  expires_at        TEXT,
  revoked_at        TEXT,
  created_at        TEXT NOT NULL DEFAULT (strftime('%Y-%m-%dT%H:%M:%fZ', 'now'))
);

-- Same columns, order and folder CHECK as AppDatabase.migrateMessagesFoldersV3 builds.
CREATE TABLE IF NOT EXISTS messages (
  id                 TEXT PRIMARY KEY,
  account_id         TEXT NOT NULL REFERENCES accounts (id) ON DELETE CASCADE,
  identity_id        TEXT REFERENCES identities (id) ON DELETE SET NULL,
  folder             TEXT NOT NULL DEFAULT 'inbox'
                       CHECK (folder IN ('inbox', 'sent', 'drafts', 'trash', 'outbox', 'archive', 'spam')),
  thread_id          TEXT NOT NULL,
  message_id_header  TEXT,
  in_reply_to        TEXT,
  references_header  TEXT,
  from_addr          TEXT NOT NULL,
  to_addrs           TEXT NOT NULL,
  cc_addrs           TEXT,
  bcc_addrs          TEXT,
  reply_to           TEXT,
  subject            TEXT,
  snippet            TEXT,
  body_text          TEXT,
  body_html          TEXT,
  raw_mime           BLOB,
  is_read            INTEGER NOT NULL DEFAULT 0 CHECK (is_read IN (0, 1)),
  is_starred         INTEGER NOT NULL DEFAULT 0 CHECK (is_starred IN (0, 1)),
  is_answered        INTEGER NOT NULL DEFAULT 0 CHECK (is_answered IN (0, 1)),
  has_attachments    INTEGER NOT NULL DEFAULT 0 CHECK (has_attachments IN (0, 1)),
  delivery_id        TEXT,
  sha256_hex         TEXT,
  size_bytes         INTEGER NOT NULL DEFAULT 0,
  received_at        TEXT,
  sent_at            TEXT,
  sort_at            TEXT NOT NULL DEFAULT (strftime('%Y-%m-%dT%H:%M:%fZ', 'now')),
  created_at         TEXT NOT NULL DEFAULT (strftime('%Y-%m-%dT%H:%M:%fZ', 'now')),
  updated_at         TEXT NOT NULL DEFAULT (strftime('%Y-%m-%dT%H:%M:%fZ', 'now'))
);

-- storage_path is relative to the app's files directory.
CREATE TABLE IF NOT EXISTS attachments (
  id            TEXT PRIMARY KEY,
  message_id    TEXT NOT NULL REFERENCES messages (id) ON DELETE CASCADE,
  filename      TEXT,
  mime_type     TEXT,
  size_bytes    INTEGER NOT NULL DEFAULT 0,
  storage_path  TEXT NOT NULL,
  content_id    TEXT,
  is_inline     INTEGER NOT NULL DEFAULT 0 CHECK (is_inline IN (0, 1)),
  sha256_hex    TEXT,
  created_at    TEXT NOT NULL DEFAULT (strftime('%Y-%m-%dT%H:%M:%fZ', 'now'))
);

CREATE TABLE IF NOT EXISTS outbox (
  id                  TEXT PRIMARY KEY,
  account_id          TEXT NOT NULL REFERENCES accounts (id) ON DELETE CASCADE,
  identity_id         TEXT REFERENCES identities (id) ON DELETE SET NULL,
  draft_message_id    TEXT,
  state               TEXT NOT NULL DEFAULT 'pending',
  attempts            INTEGER NOT NULL DEFAULT 0,
  last_error          TEXT,
  last_smtp_code      INTEGER,
  mail_from           TEXT,
  rcpt_to_json        TEXT,
  next_attempt_at     TEXT,
  sent_at             TEXT,
  delivery_uncertain  INTEGER NOT NULL DEFAULT 0,
  relay_queued        INTEGER NOT NULL DEFAULT 0,
  created_at          TEXT NOT NULL DEFAULT (strftime('%Y-%m-%dT%H:%M:%fZ', 'now')),
  updated_at          TEXT NOT NULL DEFAULT (strftime('%Y-%m-%dT%H:%M:%fZ', 'now'))
);

-- Per-recipient delivery history of an outbox job (submission_id is the outbox id).
CREATE TABLE IF NOT EXISTS mail_delivery_events (
  id             TEXT PRIMARY KEY,
  account_id     TEXT NOT NULL REFERENCES accounts (id) ON DELETE CASCADE,
  submission_id  TEXT NOT NULL,
  recipient_id   TEXT NOT NULL,
  state          TEXT NOT NULL,
  smtp_code      INTEGER,
  detail         TEXT,
  created_at     TEXT NOT NULL DEFAULT (strftime('%Y-%m-%dT%H:%M:%fZ', 'now'))
);

CREATE TABLE IF NOT EXISTS identity_brain (
  identity_id               TEXT PRIMARY KEY REFERENCES identities (id) ON DELETE CASCADE,
  tone                      TEXT,
  language                  TEXT,
  never_do                  TEXT,
  signature                 TEXT,
  personalization_markdown  TEXT,
  personalization_included  INTEGER NOT NULL DEFAULT 0,
  created_at                TEXT NOT NULL DEFAULT (strftime('%Y-%m-%dT%H:%M:%fZ', 'now')),
  updated_at                TEXT NOT NULL DEFAULT (strftime('%Y-%m-%dT%H:%M:%fZ', 'now'))
);

-- The API key itself is not stored here: secret_ref names it in PreferencesStore.
CREATE TABLE IF NOT EXISTS llm_provider_config (
  id                  TEXT PRIMARY KEY,
  identity_id         TEXT REFERENCES identities (id) ON DELETE CASCADE,
  account_id          TEXT REFERENCES accounts (id) ON DELETE CASCADE,
  kind                TEXT NOT NULL,
  display_name        TEXT,
  base_url            TEXT,
  model               TEXT,
  secret_ref          TEXT NOT NULL,
  extra_headers_json  TEXT,
  timeout_ms          INTEGER,
  max_tokens          INTEGER,
  created_at          TEXT NOT NULL DEFAULT (strftime('%Y-%m-%dT%H:%M:%fZ', 'now')),
  updated_at          TEXT NOT NULL DEFAULT (strftime('%Y-%m-%dT%H:%M:%fZ', 'now'))
);

-- Same definition as AppDatabase.migrateAiModesV4 builds (modes off|draft|auto).
CREATE TABLE IF NOT EXISTS agent_policy (
  identity_id TEXT PRIMARY KEY REFERENCES identities (id) ON DELETE CASCADE,
  ai_enabled INTEGER NOT NULL DEFAULT 0 CHECK (ai_enabled IN (0, 1)),
  mode TEXT NOT NULL DEFAULT 'off' CHECK (mode IN ('off', 'draft', 'auto')),
  provider_kind TEXT,
  provider_config_id TEXT,
  require_payload_preview INTEGER NOT NULL DEFAULT 0 CHECK (require_payload_preview IN (0, 1)),
  consent_version TEXT,
  consented_at TEXT,
  revoked_at TEXT,
  prompt_template_version TEXT,
  max_thread_chars INTEGER,
  max_fts_snippets INTEGER,
  max_snippet_chars INTEGER,
  created_at TEXT NOT NULL DEFAULT (strftime('%Y-%m-%dT%H:%M:%fZ', 'now')),
  updated_at TEXT NOT NULL DEFAULT (strftime('%Y-%m-%dT%H:%M:%fZ', 'now'))
);

CREATE TABLE IF NOT EXISTS agent_runs (
  run_id TEXT PRIMARY KEY,
  identity_id TEXT NOT NULL REFERENCES identities (id) ON DELETE CASCADE,
  account_id TEXT NOT NULL REFERENCES accounts (id) ON DELETE CASCADE,
  thread_id TEXT,
  mode TEXT NOT NULL DEFAULT 'draft' CHECK (mode IN ('draft', 'auto')),
  status TEXT NOT NULL DEFAULT 'pending' CHECK (status IN ('pending', 'running', 'succeeded', 'failed', 'cancelled')),
  provider_kind TEXT,
  model TEXT,
  prompt_template_version TEXT,
  policy_snapshot_json TEXT,
  tools_invoked_json TEXT,
  payload_preview_json TEXT,
  payload_truncated_flag INTEGER NOT NULL DEFAULT 0 CHECK (payload_truncated_flag IN (0, 1)),
  payload_sha256 TEXT,
  result_draft_id TEXT,
  error_code TEXT,
  error_message TEXT,
  started_at TEXT,
  ended_at TEXT,
  latency_ms INTEGER,
  tokens_in INTEGER,
  tokens_out INTEGER,
  user_confirmed_preview INTEGER CHECK (user_confirmed_preview IS NULL OR user_confirmed_preview IN (0, 1)),
  created_at TEXT NOT NULL DEFAULT (strftime('%Y-%m-%dT%H:%M:%fZ', 'now'))
);

CREATE INDEX IF NOT EXISTS idx_identities_account ON identities (account_id, is_default);
CREATE INDEX IF NOT EXISTS idx_identities_email ON identities (email COLLATE NOCASE);
CREATE INDEX IF NOT EXISTS idx_session_tokens_account ON session_tokens (account_id, kind, created_at);
CREATE INDEX IF NOT EXISTS idx_messages_account_folder_date ON messages (account_id, folder, sort_at DESC);
CREATE INDEX IF NOT EXISTS idx_messages_identity_folder_date ON messages (account_id, identity_id, folder, sort_at DESC);
CREATE INDEX IF NOT EXISTS idx_messages_thread ON messages (account_id, thread_id, sort_at);
CREATE INDEX IF NOT EXISTS idx_messages_message_id_header ON messages (account_id, message_id_header);
CREATE INDEX IF NOT EXISTS idx_messages_delivery_id ON messages (delivery_id) WHERE delivery_id IS NOT NULL;
CREATE INDEX IF NOT EXISTS idx_messages_unread ON messages (account_id, folder, is_read) WHERE is_read = 0;
CREATE INDEX IF NOT EXISTS idx_attachments_message ON attachments (message_id);
CREATE INDEX IF NOT EXISTS idx_outbox_due ON outbox (state, next_attempt_at);
CREATE INDEX IF NOT EXISTS idx_outbox_draft ON outbox (draft_message_id);
CREATE INDEX IF NOT EXISTS idx_delivery_events_recipient ON mail_delivery_events (account_id, submission_id, recipient_id);
CREATE INDEX IF NOT EXISTS idx_agent_runs_identity_created ON agent_runs (identity_id, created_at DESC);
CREATE INDEX IF NOT EXISTS idx_agent_runs_account_status ON agent_runs (account_id, status);
CREATE INDEX IF NOT EXISTS idx_agent_runs_thread ON agent_runs (thread_id) WHERE thread_id IS NOT NULL;

-- Full-text search over subject, snippet and body, kept in step with messages by triggers.
CREATE VIRTUAL TABLE IF NOT EXISTS messages_fts USING fts5 (
  message_id UNINDEXED,
  subject,
  snippet,
  body_text
);

CREATE TRIGGER IF NOT EXISTS messages_fts_ai AFTER INSERT ON messages
BEGIN
  INSERT INTO messages_fts (message_id, subject, snippet, body_text)
  VALUES (new.id, new.subject, new.snippet, new.body_text);
END;

CREATE TRIGGER IF NOT EXISTS messages_fts_ad AFTER DELETE ON messages
BEGIN
  DELETE FROM messages_fts WHERE message_id = old.id;
END;

CREATE TRIGGER IF NOT EXISTS messages_fts_au AFTER UPDATE OF subject, snippet, body_text ON messages
BEGIN
  UPDATE messages_fts SET subject = new.subject, snippet = new.snippet, body_text = new.body_text
  WHERE message_id = old.id;
END;
