/*
 * Health levels a mailbox row can show, labeled by MailboxHealth.labelPt.
 */
package mail.shipbox.app.data

enum class MailboxHealthLevel {
    SAUDAVEL,
    INSTAVEL,
    NAO_PRONTO,
    VERIFICANDO,
}
