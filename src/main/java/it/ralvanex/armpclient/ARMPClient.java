package it.ralvanex.armpclient;

import config.LicensingDefines;

import it.actalis.ellips.capi.http.arubautils.NetworkConfig;
import it.ralvanex.armpclient.clientconfiguration.ClientConfigurationTransaction;
import it.ralvanex.armpclient.commons.LicensingCommons;
import it.ralvanex.armpclient.exception.ArubaLicensingException;
import it.ralvanex.armpclient.licensing.LicensingTransaction;
import it.ralvanex.armpclient.licensing.bean.PingResponse;
import it.ralvanex.armpclient.os.FingerPrint;
import it.ralvanex.armpclient.protobuf.MachineIDProto;
import it.ralvanex.armpclient.update.ApplyUpdateGate;
import it.ralvanex.armpclient.update.DownloadUpdateGate;
import it.ralvanex.armpclient.update.EndUpdateNotifier;
import it.ralvanex.armpclient.update.FullUpdater;
import it.ralvanex.armpclient.update.ProgressIndicator;
import it.ralvanex.armpclient.update.Updater;
import it.ralvanex.armpclient.update.UpdaterUtils;
import it.ralvanex.armpclient.update.bean.Classifier;
import it.ralvanex.armpclient.update.bean.GetUpdateResponse;
import it.ralvanex.armpclient.update.bean.UpdateType;
import it.ralvanex.armpclient.utils.LicensingUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe che definisce il client ARMP.
 */
public class ARMPClient {

  private static final Logger logger = LoggerFactory.getLogger(ARMPClient.class);
  private final String machineFilePath;
  private final String workingDir;
  private final String productName;
  private final String p12Name;
  private final String x509Name;
  private final MachineIDProto.MachineID machineId;
  private final LicensingTransaction serverTransaction;
  private final ClientConfigurationTransaction clientConfigurationTransaction;
  private final boolean isGraphometricSoftware;
  private final boolean checkRevocation;
  private final boolean strictRevocationCheck;
  private final boolean checkValidity;
  /**
   * Stays null when the caller passes no voucher; verifyVoucher then requires activation.vou to
   * exist already.
   */
  private String voucher = null;
  private String extraInfo;
  private FingerPrint fingerPrint;
  private byte[] certBytes;
  private byte[] p12CertByte;
  private Updater updater;
  /**
   * Set only when the constructor runs with pingOnStart; otherwise it stays null.
   */
  private Future<PingResponse> pingResponseFuture;
  private DownloadUpdateGate downloadUpdateGate;
  private ApplyUpdateGate applyUpdateGate;
  private String version; // La versione corrente. Se è null non viene fatto il controllo update.
  private Classifier classifier; // Il classificatore (installer). Serve a selezionare l'url tra quelli nel
  // manifest.
  private UpdateType updateType;
  private NetworkConfig networkConfig;
  private ProgressIndicator totalProgressIndicator;
  private ProgressIndicator currentProgressIndicator;
  private EndUpdateNotifier endUpdateNotifier;
  /**
   * Defaults to false and is only set after the pingOnStart check, so a client built without ping
   * can never update.
   */
  private boolean canUpdate;
  private String registryFolder;

  /**
   * Costruttore.
   *
   * @param workingdir              Path della cartella locale di lavoro.
   * @param product                 Product name
   * @param voucher                 Codice di attivazione
   * @param isGraphometricSoftware  Graphometric software
   * @param pingOnStart             Effettuare il ping all'avvio
   * @param checkLicenseOnPing      Verificare lo stato della licenza durante il ping (solo in caso di ping all'avvio)
   * @param serverCrtPath           Cer Path alternativo
   * @param checkRevocation         Flag di attivazione della verifica di revoca del certificato SSL del server
   * @param strictRevocationCheck   Se {@code checkRevocation} è {@code true}, attiva la verifica stringente delle
   *                                CRL
   * @param checkValidity           Se {@code true} viene verificata la validità alla data del certificato SSL del
   *                                server
   * @param downloadUpdateGate      Insieme di azioni di update da svolgere prima del download del pacchetto di
   *                                aggiornamento
   * @param applyUpdateGate         Insieme di azioni di update da svolgere tra il download e l'applicazione del
   *                                pacchetto di aggiornamento
   * @param version                 Versione corrente dell'applicazione
   * @param classifier              Il classificatore (installer) dell'aggiornamento
   * @param updateType              Tipo di pacchetto prodotto da un updater.
   * @param networkConfig           La configurazione da utilizzare per la connessione (può essere null)
   * @param totalProgressIndicator  Listener per il progresso dell'SDK durante l'aggiornamento
   * @param currentProgressIndicator Indica il progress di download aggiornamento
   * @param endUpdateNotifier       Notifier della fine dell'aggiornamento
   * @param registryFolder          Directory che contiene i file di configurazione delle versioni dell'updater
   * @throws ArubaLicensingException In caso di errore
   */
  public ARMPClient(final String workingdir, final String product, final String voucher, final boolean isGraphometricSoftware,
      final boolean pingOnStart, final boolean checkLicenseOnPing, final String serverCrtPath,
      final boolean checkRevocation, final boolean strictRevocationCheck, final boolean checkValidity,
      final DownloadUpdateGate downloadUpdateGate, final ApplyUpdateGate applyUpdateGate,
      final String version, final Classifier classifier, final UpdateType updateType, final NetworkConfig networkConfig,
      final ProgressIndicator totalProgressIndicator, final ProgressIndicator currentProgressIndicator,
      final EndUpdateNotifier endUpdateNotifier, final String registryFolder)
      throws ArubaLicensingException {

    // The order below matters: the server certificate is loaded before checksign needs certBytes,
    // the voucher is stored before generate() sends it, and the MachineID is verified and read
    // before the challenge and the expiry check.
    logger.info("Inizializzazione Licensing ARMP...");
    // Definizione parametri aggiornamento
    this.workingDir = workingdir;
    productName = product;

    if (voucher != null) {
      this.voucher = voucher;
    }
    this.isGraphometricSoftware = isGraphometricSoftware;
    this.checkRevocation = checkRevocation;
    this.strictRevocationCheck = strictRevocationCheck;
    this.checkValidity = checkValidity;
    p12Name = "MachineCertificate.p12";
    x509Name = "cert.crt";
    this.downloadUpdateGate = downloadUpdateGate;
    this.applyUpdateGate = applyUpdateGate;
    this.version = version;
    this.classifier = classifier;
    this.updateType = updateType;
    this.networkConfig = networkConfig;
    this.totalProgressIndicator = totalProgressIndicator;
    this.currentProgressIndicator = currentProgressIndicator;
    this.endUpdateNotifier = endUpdateNotifier;
    this.registryFolder = registryFolder;

    //create workingRoot/<voucher>/ if it doesn't exists
    String voucherDir = this.workingDir + File.separator + this.voucher;
    // Files.createDirectory creates a single level, so workingDir itself must already exist or
    // this fails as ArubaLicensingException.
    if (!new File(voucherDir).exists()) {
      try {
        Files.createDirectory(new File(voucherDir).toPath());
      } catch (IOException e) {
        throw new ArubaLicensingException(e.getMessage(), e);
      }

    }

    // MachineID.bin and its MachineID.bin.sign live inside the voucher subfolder, for example
    // workingDir/ABC123/MachineID.bin.
    machineFilePath = voucherDir + File.separatorChar + "MachineID" + ".bin";

    // Must run after machineFilePath, p12Name and x509Name are assigned, because all three are
    // logged.
    logInfo(pingOnStart);

    serverTransaction = new LicensingTransaction(this.workingDir, networkConfig);
    clientConfigurationTransaction = new ClientConfigurationTransaction(this.workingDir, networkConfig);

    if (isGraphometricSoftware) {
      initSubFolder();
    }
    verifyMachineIdCertificate(serverCrtPath);
    verifyVoucher();

    // Controllo MachineID
    logger.debug("Check MachineID");
    // Only a missing .sign file triggers generation; an existing .bin without .sign is
    // overwritten, while a .sign without .bin makes checksign fail.
    if (Files.notExists(Paths.get(machineFilePath + ".sign"), LinkOption.NOFOLLOW_LINKS)) {
      logger.info("MachineID not found. Proceed to generation");
      generate();
    }

    // The signature is checked over the raw .bin bytes before they are parsed, so a tampered file
    // is rejected first.
    checksign();
    machineId = readMachinIDFile(machineFilePath);
    challenge();

    logger.debug("Check Expiration");

    // The p12 must be written to Security before isExpired, because validateP12Cert reads it from
    // that file.
    if (isGraphometricSoftware) {
      logger.debug("Extract p12 certificate");
      extractP12Cert(this.workingDir + File.separator + "Security" + File.separator + p12Name);
      logger.debug("P12 Certificate extracted");
    }
    // May throw LICENSE_EXPIRED, or regenerate and re-sign the MachineID when auto renewal is
    // allowed.
    isExpired();

    // Without ping, canUpdate stays false, so update() and getUpdateVersion() only send the
    // failure notification.
    if (!pingOnStart) {
      logger.info("Inizializzazione Licensing ARMP...COMPLETATO CON SUCCESSO");
      return;
    }

    logger.debug("Version: " + version);
    // Se versione è null l'aggiornamento è inibito
    canUpdate = version != null && UpdaterUtils.canWrite(new File(workingdir));

    logger.info("Ping server di Licensing");

    // Here the ping runs in the background and its failures only show through getPingResponse.
    if (!checkLicenseOnPing) {
      pingResponseFuture = execPingThread(false);
      logger.info("Inizializzazione Licensing ARMP...COMPLETATO CON SUCCESSO");
      return;
    }

    // With the license check, the constructor blocks on the ping and any failure or interrupt
    // aborts construction.
    pingResponseFuture = execPingThread(true);
    try {
      pingResponseFuture.get();
    } catch (ExecutionException | InterruptedException e) {
      throw new ArubaLicensingException(e);
    }

    logger.info("Inizializzazione Licensing ARMP...COMPLETATO CON SUCCESSO");
  }

  /**
   * Esegue il ping in un thread a parte.
   *
   * @param checkLicenseActivationStatus Indica se verificare lo stato di attivazione della licenza durante il ping.
   * @return Un {@link Future} che conterrà l'esito del ping.
   */
  private Future<PingResponse> execPingThread(boolean checkLicenseActivationStatus) {
    // shutdown() right after submit still lets the queued ping run; the worker thread then ends
    // and takes no more tasks.
    ExecutorService executorService = Executors.newSingleThreadExecutor();
    Future<PingResponse> futurePing = executorService.submit(() -> ping(checkLicenseActivationStatus));
    executorService.shutdown();
    return futurePing;
  }

  /**
   * Ritorna la risposta al ping.
   *
   * @return la risposta al ping.
   */
  public PingResponse getPingResponse() {
    // Blocks until the ping ends; a ping failure or interrupt returns null instead of throwing.
    try {
      return pingResponseFuture.get();
    } catch (ExecutionException | InterruptedException e) {
      logger.error(e.getMessage(), e);
      return null;
    }
  }

  /**
   * Avvia un aggiornamento.
   *
   * @param downloadUpdateGate       Insieme di azioni di update da svolgere prima del download del pacchetto di
   *                                 aggiornamento
   * @param applyUpdateGate          Insieme di azioni di update da svolgere tra il download e l'applicazione del
   *                                 pacchetto di aggiornamento
   * @param totalProgressIndicator   Listener per il progresso dell'SDK durante l'aggiornamento
   * @param currentProgressIndicator Indica il progress di download aggiornamento
   */
  public void update(DownloadUpdateGate downloadUpdateGate, ApplyUpdateGate applyUpdateGate,
      ProgressIndicator totalProgressIndicator, ProgressIndicator currentProgressIndicator) {
    // Both indicators are reset to a 0..100 range before each run; null indicators are skipped.
    if (canUpdate) {
      try {
        if (totalProgressIndicator != null) {
          totalProgressIndicator.setMaximum(100);
          totalProgressIndicator.setMinimum(0);
          totalProgressIndicator.setValue(0);
        }
        if (currentProgressIndicator != null) {
          currentProgressIndicator.setMaximum(100);
          currentProgressIndicator.setMinimum(0);
          currentProgressIndicator.setValue(0);
        }
        // A new FullUpdater is built on every call and replaces the previous one.
        updater =
            new FullUpdater(machineId, workingDir, downloadUpdateGate, applyUpdateGate, productName, version, classifier,
                updateType, networkConfig, totalProgressIndicator, currentProgressIndicator, endUpdateNotifier,
                registryFolder);

        updater.update();
      } catch (IOException e) {
        logger.error(e.getMessage(), e);
        if (endUpdateNotifier != null) {
          // The listener runs on its own thread so a slow notifier does not block the caller.
          new Thread(() -> endUpdateNotifier.notify(false)).start();
        }
      } catch (ArubaLicensingException e) {
        logger.error(e.getMessage(), e);
      }
    } else {
      endOfUpdateNotification();
    }

  }

  /**
   * @return versione disponibile per l'update
   */
  public String getUpdateVersion() {
    // Uses the gates and indicators given at construction, not any passed to update(...).
    if (canUpdate) {
      try {
        updater =
            new FullUpdater(machineId, workingDir, downloadUpdateGate, applyUpdateGate, productName, this.version,
                classifier,
                updateType, networkConfig, totalProgressIndicator, currentProgressIndicator, endUpdateNotifier,
                registryFolder);
        List<GetUpdateResponse> updateManifests = updater.getUpdateManifests();
        if (updateManifests == null || updateManifests.isEmpty()) {
          return null;
        }
        // The version is cut out of the first manifest URL, between the character after the
        // classifier and the last '-'. With classifier "win", "app-win-2.3.1-manifest.json" gives
        // indexOf 4, start 4+3+1=8, end 13, so "2.3.1".
        String manifestUrl = updateManifests.get(0).getManifestUrl();
        String classifierString = classifier.getValue();
        int indexClassifier = manifestUrl.indexOf(classifierString);
        int indexLastMinus = manifestUrl.lastIndexOf("-");
        return manifestUrl.substring(indexClassifier + classifierString.length() + 1, indexLastMinus);
      } catch (Throwable e) {
        logger.error(e.getMessage(), e);
      }
    } else {
      endOfUpdateNotification();
    }
    return null;
  }

  /**
   * Shared failure path: drives the total indicator to 100 with an error state and notifies false
   * asynchronously.
   */
  private void endOfUpdateNotification() {
    if (totalProgressIndicator != null) {
      totalProgressIndicator.setValue(100);
      totalProgressIndicator.setState("Impossibile eseguire l'aggiornamento");
    }
    if (endUpdateNotifier != null) {
      new Thread(() -> endUpdateNotifier.notify(false)).start();
    }
  }

  /**
   * Avvia un aggiornamento con i parametri impostati in costruzione.
   */
  public void update() {
    update(downloadUpdateGate, applyUpdateGate, totalProgressIndicator, currentProgressIndicator);
  }

  /**
   * Scrive nei log le informazioni relative al client.
   *
   * @param pingOnStart Attivazione della chiamata di ping.
   */
  private void logInfo(boolean pingOnStart) {
    logger.debug("*******************************");
    logger.debug("Path licence: " + workingDir);
    logger.debug("Product name: " + productName);
    // The voucher value is masked and only its presence is logged.
    logger.debug("Voucher: " + (voucher != null ? "****" : "null"));
    logger.debug("Ping: " + pingOnStart);
    logger.debug("MachineID: " + machineFilePath);
    logger.debug("Sw Grafometria: " + isGraphometricSoftware);
    if (isGraphometricSoftware) {
      logger.debug("Certificate p12: " + p12Name);
    }
    logger.debug("Certificate x509: EncryptChain" + File.separator + x509Name);
    logger.debug("Revocation Check " + checkRevocation);
    logger.debug("*******************************");
    logger.debug("Initialization ServerTransaction");
  }

  /**
   * Si occupa di caricare e verificare il certificato del server a cui inviare il MachineId.
   *
   * @param serverCrtPath Path del Cer opzionale
   * @throws ArubaLicensingException Nel caso in cui si verifichi un errore con il certificato.
   */
  private void verifyMachineIdCertificate(String serverCrtPath) throws ArubaLicensingException {
    InputStream cert;
    // A non-empty custom path wins and must point to an existing file; otherwise the certificate
    // bundled on the classpath is used.
    if (serverCrtPath != null && !serverCrtPath.isEmpty()) {
      if (!Files.exists(Paths.get(serverCrtPath))) {
        logger.error("Certificate not found");
        throw new ArubaLicensingException("Certificate file not found", "FILE_NOT_EXIST");
      }
      cert = LicensingUtils.fileResourceInputStream(serverCrtPath);
    } else {
      cert = LicensingUtils.resourceInputStream("it/ralvanex/licensing/cert/licensing.cer");
    }
    // The bytes are kept because checksign parses the certificate again later, and a stream can be
    // read only once.
    certBytes = LicensingUtils.resourceFromStream(cert);
    logger.debug("Certificate check");
    LicensingUtils.checkX509CertsValidity(new ByteArrayInputStream(certBytes), checkRevocation,
        strictRevocationCheck, checkValidity);
  }

  /**
   * Si occupa di caricare il file del voucher della licenza del client. Chiama
   * {@link #checkVoucher(String, String)}.
   *
   * @throws ArubaLicensingException Nel caso in cui si verifichi un errore con il file del voucher.
   */
  private void verifyVoucher() throws ArubaLicensingException {

    //Controllo Voucher
    logger.info("Voucher check");

    // With a voucher, activation.vou is rewritten when missing or when its content differs,
    // ignoring line breaks.
    if (voucher != null) {
      if (Files.notExists(Paths.get(workingDir + File.separator + "activation.vou")) ||
          !checkVoucher(voucher, workingDir + File.separatorChar + "activation.vou")) {
        logger.info("Voucher changed: proceed to web check");
        LicensingUtils.storeVoucher(workingDir, voucher, "activation.vou");
      }
    } else {
      // Without a voucher, a previously stored activation.vou is mandatory.
      if (Files.notExists(Paths.get(workingDir + File.separator + "activation.vou"))) {
        logger.error("Voucher file not found");
        throw new ArubaLicensingException("Voucher file not found", "FILE_NOT_EXIST");
      } else {
        logger.debug("Voucher licence found");
      }
    }
  }

  /**
   * Crea un thread dedicato per il ping al server di licensing.
   */
  private void startPingThread() {
    new Thread(() -> {
      try {
        // Ping
        ping(false);

        // Update
        if (canUpdate) {
          updater.update();
        }
      } catch (ArubaLicensingException ale) {
        logger.error(ale.getMessage(), ale);
      }
    }).start();
  }

  /**
   * Effettua il ping al server di licensing.
   *
   * @param checkLicenseActiovationStatus Indica se verificare lo stato di attivazione della licenza durante il
   *                                      ping.
   * @return La risposta del ping.
   * @throws ArubaLicensingException Nel caso in cui si verifichi un errore durante il ping.
   */
  public PingResponse ping(boolean checkLicenseActiovationStatus) throws ArubaLicensingException {
    return serverTransaction.ping(machineId.getIdentifier(), checkLicenseActiovationStatus);
  }

  /**
   * Preleva la configurazione del sato
   *
   * @param outputStream    L'outputtream dove scrivere la configurazione
   * @param progressIndicator Indica il progresso.
   * @throws ArubaLicensingException nel caso si verifichi un errore nella transaction
   */
  public void getCustomConfig(OutputStream outputStream, final ProgressIndicator progressIndicator)
      throws ArubaLicensingException {
    clientConfigurationTransaction.getCustomConfig(machineId.getIdentifier(), outputStream, progressIndicator);
  }

  /**
   * Restituisce l'id della macchina come stringa codificata in UUID.
   *
   * @return L'id della macchina come stringa codificata in UUID
   */
  public String getMachineUUID() throws ArubaLicensingException {
    return machineId.getIdentifier();
  }

  /**
   * @return Il certificato per il grafometro
   */
  public byte[] getP12Cert() {
    if (isGraphometricSoftware) {
      return p12CertByte;
    } else {
      return null;
    }
  }

  /**
   * Fa la query che la policy {@code policyName}
   *
   * @param policyName Policy nome
   * @return Policy in forma di stringa (json)
   * @throws ArubaLicensingException Nel caso si verifichi un errore con la call al web service.
   */
  public String queryPolicy(String policyName) throws ArubaLicensingException {
    return serverTransaction.queryPolicy(machineId.getIdentifier(), policyName);
  }

  /**
   * Richiede al server OnLine un update della policy di nome {@code policyName}.
   *
   * @param policyName  Policy nome
   * @param addingValue - Valore da aggiungere
   * @return Policy in forma di stringa (json)
   * @throws ArubaLicensingException Nel caso si verifichi un errore con la call al web service.
   */
  public String updatePolicy(String policyName, long addingValue) throws ArubaLicensingException {
    return serverTransaction.updatePolicy(machineId.getIdentifier(), policyName, addingValue);
  }

  /**
   * Richiede al server OnLine la lista policy.
   *
   * @return Lista Policy in forma di stringa (json)
   * @throws ArubaLicensingException Nel caso si verifichi un errore con la call al web service.
   */
  public String getDuty() throws ArubaLicensingException {
    return serverTransaction.getDuty();
  }


  /**
   * Invia al server una informazione
   *
   * @return la risposta del server
   */
  public String postInfo(String info) throws ArubaLicensingException {
    return serverTransaction.postInfo(info);
  }

  /**
   * prende il file payload dal server online
   *
   * @return il payload se è andata a buon fine
   */
  public byte[] getPayLoad(String payloadName) throws ArubaLicensingException {
    return serverTransaction.getPayLoad(payloadName);
  }

  /**
   * Invia al server un payload
   *
   * @return la risposta del server
   */
  public String postPayLoad(String payloadName, byte[] payload) throws ArubaLicensingException {
    return serverTransaction.postPayLoad(payloadName, payload);
  }

  /**
   * Si occupa di generare il MachineID.
   *
   * @throws ArubaLicensingException Se durante la generazione del MachineID si verifica un errore.
   */
  private void generate() throws ArubaLicensingException {

    logger.info("Generazione MachineID");
    // The fingerprint is read once and cached, so a later regeneration reuses the first readings,
    // while challenge() always takes fresh ones.
    if (fingerPrint == null) {
      //Costruiscila se non è stata precedentemente costruita
      logger.debug("FingerPrint generation");
      fingerPrint = new FingerPrint();
      fingerPrint.initFingerPrint();
    }

    // Creo MAchineID
    MachineIDProto.MachineID.Builder machineid = MachineIDProto.MachineID.newBuilder();

    //Add FingerPrint to MachineID
    machineid.setBios(fingerPrint.getBiosID() != null ? fingerPrint.getBiosID() : "BIOSID");
    // Any null component, including BIOS above, is replaced by a fixed label so every field gets a
    // non-null value.
    machineid.setDisk(fingerPrint.getDiskID() != null ? fingerPrint.getDiskID() : "DISKID");
    machineid.setHostname(fingerPrint.getHostname() != null ? fingerPrint.getHostname() : "HOSTNAME");
    machineid.setMac(fingerPrint.getMacID() != null ? fingerPrint.getMacID() : "MACID");
    machineid.setBase(fingerPrint.getBaseID() != null ? fingerPrint.getBaseID() : "BASEID");
    machineid.setVideo(fingerPrint.getVideoID() != null ? fingerPrint.getVideoID() : "VIDEOID");
    machineid.setCpu(fingerPrint.getCpuID() != null ? fingerPrint.getCpuID() : "CPUID");

    //add productName
    machineid.setProduct(productName);

    // For graphometric software the hostname goes into the dynamic data and is also sent to the
    // server as extraInfo.
    if (isGraphometricSoftware) {
      //Add hostname to MachineID if Software is graphometric
      extraInfo = LicensingCommons.getHostName();
      machineid.setDynamicData(extraInfo);
    } else {
      extraInfo = "";
    }

    //Salva MAchineID su file
    logger.debug("Saving machineID to file");
    MachineIDProto.MachineID mach = machineid.build();
    // The file must be complete before sign(), which sends it and writes MachineID.bin.sign; write
    // errors become FILE_WRITE_ERROR.
    try (FileOutputStream out = new FileOutputStream(machineFilePath)) {
      mach.writeTo(out);
    } catch (Exception ex) {
      logger.error(ex.getMessage(), ex);
      throw new ArubaLicensingException("FILE_WRITE_ERROR", ex);
    }
    logger.debug("MachineID saved");
    //Invia machineID
    sign();
  }

  /**
   * Invia il MachineID al Lic-Server e salva il MachineID.sign.
   *
   * @throws ArubaLicensingException nel caso in cui si verifica un errore in fase di firma
   */
  private void sign() throws ArubaLicensingException {
    logger.debug("Sending MachineID to Licensing Server");
    // Relies on extraInfo having been set by generate(), its only caller.
    serverTransaction.sign(voucher, machineFilePath, machineFilePath + ".sign", extraInfo);
  }

  /**
   * @throws ArubaLicensingException Nel caso in cui il MachineId non corrisponda con la propria Firma, oppure se si
   *                                 verificano problemi con il file del Machine.sign o del certificato (se non è stato
   *                                 impostato).
   */
  private void checksign() throws ArubaLicensingException {
    logger.debug("Checking MachineID.sign");
    try {
      X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
          .generateCertificate(new ByteArrayInputStream(certBytes));

      // SHA1withRSA over the .bin content, fed in 1 KB chunks; the .sign file must hold the raw
      // signature bytes.
      Signature sig = Signature.getInstance("SHA1withRSA");
      sig.initVerify(x509.getPublicKey());

      // Closing the buffered wrapper in the try below also closes this stream.
      FileInputStream datafis = new FileInputStream(machineFilePath);
      try (BufferedInputStream bufferedInputStream = new BufferedInputStream(datafis)) {
        byte[] buffer = new byte[1024];
        int len = 0;

        while ((len = bufferedInputStream.read(buffer)) != -1) {
          sig.update(buffer, 0, len);
        }
      }

      // A file larger than Integer.MAX_VALUE yields null here, which makes verify throw; every
      // exception is rewrapped by the catch below.
      if (!sig.verify(this.getBytesFromFile(new File(machineFilePath + ".sign")))) {
        throw new ArubaLicensingException("MachineID Sign Check failed", "CHECK_SIGN_ERROR");
      }
    } catch (Exception ex) {
      logger.error(ex.getMessage(), ex);
      throw new ArubaLicensingException(ex);
    }
  }

  /**
   * Preleva i bytes di un file dal percorso.
   *
   * @param file Il percorso del file.
   * @return Un array contenente l'input stream del file.
   * @throws Exception Se il file è troppo grande, non è stato completamente letto oppure se è stato passato un path che
   *                   non fa riferimento ad un file.
   */
  private byte[] getBytesFromFile(File file) throws Exception {
    try (InputStream is = new FileInputStream(file)) {

      // Get the size of the file
      logger.debug("FileInputStream is " + file);

      // The array is sized from the length seen now; if the file shrinks, the read stops early and
      // the check below throws, and bytes added afterwards are ignored.
      long length = file.length();
      logger.debug("Length of " + file + " is " + length + "\n");

      // You cannot create an array using a long type.
      // It needs to be an int type.
      // Before converting to an int type, check
      // to ensure that file is not larger than Integer.MAX_VALUE.
      if (length > Integer.MAX_VALUE) {

        logger.error("File is too large to process");
        return null;
      }

      // Create the byte array to hold the data
      byte[] bytes = new byte[(int) length];

      // Read in the bytes
      int offset = 0;
      int numRead = 0;

      // read may return fewer bytes than asked, so the loop continues until the array is full or
      // read returns -1 at end of file.
      while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
        offset += numRead;
      }

      // Ensure all the bytes have been read in
      if (offset < bytes.length) {
        throw new Exception("Could not completely read file " + file.getName());
      }

      return bytes;
    }
  }

  /**
   * Prende il MachineID.
   *
   * @param machineBinPath Path
   * @return machineId MachineId prelevato
   * @throws ArubaLicensingException Nel caso in cui si verifichino problemi con i file del MachineID.
   */
  private MachineIDProto.MachineID readMachinIDFile(String machineBinPath) throws ArubaLicensingException {
    logger.debug("Retrieve MachineID");
    try {
      // This static path is set before parsing and stays set even if parsing fails.
      FingerPrint.setMachineBinPath(machineBinPath);
      return MachineIDProto.MachineID.parseFrom(new FileInputStream(machineBinPath));
    } catch (Exception ex) {
      logger.error(ex.getMessage(), ex);
      throw new ArubaLicensingException(ex);
    }
  }

  /**
   * Verifica la corrispondenza tra il voucher passato e il contenuto del file indicato, ignorando i ritorni a capo.
   *
   * @param voucher     Il voucher da verificare
   * @param voucherPath Path del file del voucher
   * @return True se i due valori corrispondono, false altrimenti.
   * @throws ArubaLicensingException In caso di errore
   */
  private static boolean checkVoucher(String voucher, String voucherPath) throws ArubaLicensingException {
    try {
      byte[] vouByte = Files.readAllBytes(Paths.get(voucherPath));
      String vouStr = new String(vouByte, StandardCharsets.UTF_8);

      // Only \n and \r are stripped; case and spaces still count. "AB12\r\nCD" matches a file
      // holding "AB12CD\n".
      voucher = voucher.replace("\n", "").replace("\r", "");
      return voucher.equals(vouStr.replace("\n", "").replace("\r", ""));

    } catch (Exception ex) {
      logger.error(ex.getMessage(), ex);
      throw new ArubaLicensingException(ex);
    }
  }

  /**
   * Reset files.
   *
   * @param workingDir the working dir
   * @throws ArubaLicensingException in caso di errore durante la rimozione dei file
   */
  public static void resetLicense(String workingDir) throws ArubaLicensingException {
    logger.info("License Reset");
    try {
      Path voucherFilePath = Paths.get(workingDir + File.separator + "activation.vou");
      // MachineID.bin and its .sign live in the voucher subfolder that activation.vou names.
      String voucherDir = workingDir + File.separator + (Files.exists(voucherFilePath)
          ? new String(Files.readAllBytes(voucherFilePath), StandardCharsets.UTF_8).replace("\n", "").replace("\r", "") : "");
      // Each file is deleted only if present; the first failing delete stops the rest and is
      // rethrown.
      if (Files.exists(voucherFilePath)) {
        Files.delete(voucherFilePath);
      }
      Path machineIdFilePath = Paths.get(voucherDir + File.separator + "MachineID" + ".bin");
      if (Files.exists(machineIdFilePath)) {
        Files.delete(machineIdFilePath);
      }
      Path machineIdSignFilePath =
          Paths.get(voucherDir + File.separator + "MachineID" + ".bin" + ".sign");
      if (Files.exists(machineIdSignFilePath)) {
        Files.delete(machineIdSignFilePath);
      }
      logger.info("Files removed");
    } catch (Exception ex) {
      logger.error(ex.getMessage(), ex);
      throw new ArubaLicensingException(ex);
    }
  }

  /**
   * Si occupa di prendere il certificato p12 dal MachineId e salvarlo su file.
   *
   * @param filePath Nome del file in cui deve essere salvato il certificato
   * @throws ArubaLicensingException Nel caso in cui si verifichi un errore durante l'estrazione del certificato p12.
   */
  private void extractP12Cert(String filePath) throws ArubaLicensingException {
    logger.info("P12 Extraction..");
    try {
      // The dynamic data is treated as a Base64 p12; invalid Base64 or a write error is rethrown
      // as ArubaLicensingException.
      String p12String = machineId.getDynamicData();
      byte[] p12Byte = Base64.decode(p12String);
      File file = new File(filePath);
      FileUtils.writeByteArrayToFile(file, p12Byte);
      // Kept in memory so getP12Cert can return it without reading the file again.
      p12CertByte = p12Byte;
    } catch (Exception ex) {
      logger.error(ex.getMessage(), ex);
      throw new ArubaLicensingException(ex);
    }
    logger.info("P12 Extraction Done");
  }

  /**
   * Controlla la validità del certificato p12.
   *
   * @return True se il certificato è valido, false altrimenti.
   * @throws ArubaLicensingException Nel caso in cui si verifichi un errore con il certificato p12.
   */
  private boolean validateP12Cert() throws ArubaLicensingException {
    logger.info("P12 Certificate validation");
    try {
      // A failed validation returns false instead of throwing, so isExpired can still try the auto
      // renewal.
      LicensingUtils.checkP12CertsValidity(workingDir + File.separator + "Security" + File.separator + p12Name,
          LicensingDefines.P12_PASSWORD);
    } catch (ArubaLicensingException ale) {
      logger.error("P12 certificate validation failed");
      return false;
    }
    logger.info("P12 Certificate validation Done");
    return true;
  }

  /**
   * Inizializza le sottocartelle "Security" e "Security/EncryptChain" nella working dir.
   *
   * @throws ArubaLicensingException Nel caso in cui non si riesca a creare una delle due cartelle.
   */
  private void initSubFolder() throws ArubaLicensingException {

    logger.debug("Initializing subfolders");
    Path path;

    // Security must be created before EncryptChain, since createDirectory does not create parents.
    path = Paths.get(workingDir + File.separator + "Security");
    if (Files.notExists(path)) {
      try {
        Files.createDirectory(path);
      } catch (Exception ex) {
        logger.error(ex.getMessage(), ex);
        throw new ArubaLicensingException(ex);
      }
    }

    path = Paths.get(workingDir + File.separator + "Security" + File.separator + "EncryptChain");
    if (Files.notExists(path)) {
      try {
        Files.createDirectory(path);
      } catch (Exception ex) {
        logger.error(ex.getMessage(), ex);
        throw new ArubaLicensingException(ex);
      }
    }

    logger.info("Subfolders initialized");
  }

  /**
   * Esegue una challenge per verificare che i fingerPrint della macchina siano gli stessi da cui è stato generato il
   * MachineId.
   *
   * @throws ArubaLicensingException Nel caso in cui i fingerPrint non coincidano.
   */
  private void challenge() throws ArubaLicensingException {
    logger.debug("Challenge");

    // A product mismatch fails before any hardware is read.
    if (!productName.equals(machineId.getProduct())) {
      logger.info("Challenge KO. Product name error");
      throw new ArubaLicensingException("Challenge Error", "PRODUCT_NOT_MATCH");
    }
    FingerPrint challangeFingerPrint = new FingerPrint();
    challangeFingerPrint.initFingerPrint();
    // Weighted match: CPU 35, BIOS 25, baseboard 50, threshold 75. Baseboard plus BIOS gives 75
    // and passes at once; CPU plus BIOS gives 60 and needs 15 more from disk 10, video 10, MAC 5
    // or hostname 1.
    int estimate = 0;
    if (machineId.getCpu().equals(challangeFingerPrint.getCpuID())) {
      estimate += 35;
    }

    if (machineId.getBios().equals(challangeFingerPrint.getBiosID())) {
      estimate += 25;
    }

    if (machineId.getBase().equals(challangeFingerPrint.getBaseID())) {
      estimate += 50;
    }

    // Once the primary components reach 75, the secondary ones are not checked.
    if (estimate >= 75) {
      logger.info("Challange OK");
      return;
    }

    if (machineId.getDisk().equals(challangeFingerPrint.getDiskID())) {
      estimate += 10;
    }

    if (machineId.getVideo().equals(challangeFingerPrint.getVideoID())) {
      estimate += 10;
    }

    if (machineId.getMac().equals(challangeFingerPrint.getMacID())) {
      estimate += 5;
    }

    if (machineId.getHostname().equals(challangeFingerPrint.getHostname())) {
      estimate += 1;
    }

    // Secondary components add at most 26, so CPU alone (35+26=61) can never pass, while baseboard
    // alone passes with disk, video and MAC (50+25=75).
    if (estimate < 75) {
      logger.info("Challenge KO. Estimated value under the Threshold");
      throw new ArubaLicensingException("Challenge Error", "MACHINE_NOT_MATCH");
    }
    logger.info("Challenge OK");
  }

  /**
   * Controlla l'expired del MachineID e del certificato grafometrico. Nel caso in cui la licenza sia scaduta e
   * rinnovabile, viene rigenerato il MachineID.
   *
   * @throws ArubaLicensingException Nel caso in cui la licenza sia scaduta.
   */
  private void isExpired() throws ArubaLicensingException {

    //set valid if the software is not graphometric
    boolean isValid = true;

    if (isGraphometricSoftware) {
      isValid = validateP12Cert();
    }

    // getExpires is in seconds and is multiplied as a long to avoid int overflow; 86400 becomes
    // 86400000 ms.
    Date expiration = new Date(machineId.getExpires() * 1000L);
    // Expiring exactly now still counts as valid, since before() is strict; an invalid p12 alone
    // also leads to the renewal path.
    if (!expiration.before(new Date()) && isValid) {
      logger.debug("Licence OK");
      return;
    }

    // Expired
    logger.info("License expired");
    // Without auto renewal an expired license ends construction with LICENSE_EXPIRED.
    if (!machineId.getAutoRenew()) {
      logger.error("License Renewal not possible");
      throw new ArubaLicensingException("Challenge Error", "LICENSE_EXPIRED");
    }

    // Autorenew
    logger.info("Trying license AutoRenew ");
    // Regeneration rebuilds the MachineID file and sends it to the server for a new signature.
    generate();
    if (isGraphometricSoftware) {
      extractP12Cert(workingDir + File.separator + "Security" + File.separator + p12Name);
    }
  }
}
