package mail.shipbox.app.net

import java.io.IOException

/**
 * Recipient acceptance cannot be confidently attributed when the final DATA reply never arrives.
 */
class UncertainDeliveryException(cause: Throwable) :
    IOException("Resposta final do SMTP perdida; entrega incerta", cause)
