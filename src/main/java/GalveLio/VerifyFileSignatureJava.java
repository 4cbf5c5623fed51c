package GalveLio;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Verifies the signature on a file provided its path.
 * It determines if the file is signed and if the signer
 * is valid.
 *
 */
public class VerifyFileSignatureJava {
    /**
     * m_strCatalog is the entire path to the catalog.
     */
    private String m_strCatalog = null;

    /**
     * This is the base name only. loadLib adds .dll on Windows or .so on Mac.
     */
    private static final String JNIVERIFY = "jniverify";
    /**
     * Sets the location of the catalog to be used for code signature 
     * verification.
     * 
     * @param strCatalogPath gives the path to the catalog.
     * @throws IllegalArgumentException if strCatalogPath is null.
     * @throws FileNotFoundException if strCatalogPath points to a non existing file.
     */
    public void SetCatalog(String strCatalogPath) 
        throws IllegalArgumentException, FileNotFoundException
    {
        // The path is checked only here. A catalog deleted later fails on the next
        // IsValidProprietary call with FileNotFoundException.
        if (null == strCatalogPath)
        {
    		throw(new IllegalArgumentException(
    		    "Catalog Path must not be null"));
        }
        
        File testFileExists = new File(strCatalogPath);
        if (!testFileExists.exists())
        {
            throw(new FileNotFoundException("Catalog files does not exist"));
        }
        
        // Save our own copy so the callers copy can be destroyed if necessary.
        m_strCatalog = new String(strCatalogPath);
    }
    
    /**
     * Determines if the file is signed by a certificate whose
     * CN matches strCommonName.  Depending on the OS the check is
     * done in Java or through the native library.
     * 
     * @param strPath indicates the path to the file that is to be 
     * validated by signature.
     * @param strCommonName string the certificate of the signed file 
     * must match for it to be recognized as valid.
     * @return true if the file checks valid. 
     */
    public boolean IsValid(String strPath, String strCommonName) 
    	throws IllegalArgumentException, FileNotFoundException
    {
    	boolean bProprietaryVerification = true;
    	
    	// Windows always uses the native check, and Linux always uses the Java check. On Mac, only
    	// .sh files use the Java check and all other files go native. Any other OS yields false
    	// without checking.
    	if(WhichOs.isOsWindows())
    	{
    		bProprietaryVerification = false;
    	}
    	else if(WhichOs.isOsLinux())
    	{
    		bProprietaryVerification = true;
    	}
    	else if(WhichOs.isOsMac())
    	{
    		String strBashPostfix = new String(".sh");
    		if (strPath.endsWith(strBashPostfix))
    		{
    			bProprietaryVerification = true;
    		}
    		else
    		{
    			bProprietaryVerification = false;
    		}
    	}
    	else
    	{
    	    JavaLogger.log("No signature checking on this OS");
    		return false;
    	}
    	
		if(bProprietaryVerification)
		{
   	 		return(IsValidProprietary(strPath, strCommonName));
		}
		else
		{
			return(IsValidJNI(strPath, strCommonName));
		}
    }
    
    /**
     * Any exception while loading the library yields false. Otherwise the native result is
     * returned unchanged.
     */
    public boolean IsValidJNI(String strPath, String strCommonName)
	{
		try
		{
			loadLib(JNIVERIFY);
		}
		catch(Exception e)
		{
		    JavaLogger.log("loadLib Exception " + e);
			return false;
		}
		
		VerifyFileSignatureJNI vfsJNI = new VerifyFileSignatureJNI();
		return(vfsJNI.IsValid(strPath, strCommonName));
	}

    /**
     * Determines if the file is signed by a certificate whose
     * CN matches strCommonName.  This uses the catalog if one
     * was set with SetCatalog otherwise the catalog is
     * extracted from the file itself.
     * 
     * @param strPath indicates the path to the file that is to be 
     * validated by signature.
     * @param strCommonName string the certificate of the signed file 
     * must match for it to be recognized as valid.
     * @return true if the file checks valid. 
     */
    public boolean IsValidProprietary(String strPath, String strCommonName) 
        throws IllegalArgumentException, FileNotFoundException
    {

        try
        {
            // The null check sits inside the try, but IllegalArgumentException is not caught below
            // and reaches the caller.
            if (null == strPath)
            {
                throw(new IllegalArgumentException(
                        "Path variable must not be null"));
            }
            
            boolean bRet = false;
            CodeSignTlv csTlv = null;
            // A catalog set with SetCatalog takes precedence over any signature carried by the
            // file itself, and it applies to every later call on this object.
            if (null != m_strCatalog)
            {
                csTlv = ExtractTlv_Catalog();
            }
            else
            {
                csTlv = ExtractTlv_File(strPath);
            }

            if (false == csTlv.IsValid())
            {
                JavaLogger.log("Invalid signature structure attached to file");
                return false;
            }
            
            // The signature is looked up in the TLV by the file's path. A file absent from the
            // catalog yields null here.
            byte[] bSignature = csTlv.GetSignature(strPath);
            if (null == bSignature)
            {
                JavaLogger.log(strPath + " has no signature for its file name");
                return false;
            }
            byte[] bCert = csTlv.GetCert();
            byte[] bImCert = csTlv.GetImCert();
            Certificate ImCert = null;
            Certificate cert = null;
            
            // A null certificate from the TLV makes GenerateCertificate throw
            // IllegalArgumentException. That is not caught here, so it reaches the caller.
            try
            {
                cert = GenerateCertificate(bCert);
                if (null != bImCert)
                {
                    ImCert = GenerateCertificate(bImCert);
                }
            }
            catch(CertificateException e)
            {
                JavaLogger.log("GenerateCertificate threw CertificateException " + e);
                return false;
            }
            
            //  In here we want to grab the file for verification.
            byte[] bFile = null;
            SignFile signFile = new SignFile();
                
            signFile.open(strPath);
            bFile = signFile.GetBinary();
            
            try
            {
                // Steps run in order: signature over the file bytes, then the signer's CN, then
                // the certificate chain. Each failure logs and returns false at once.
                Signature secVerify = Signature.getInstance("SHA1withRSA"); 
                
                secVerify.initVerify(cert.getPublicKey());
                secVerify.update(bFile);
                bRet = secVerify.verify(bSignature);
                if( !bRet )
                {
                    JavaLogger.log(strPath + " failed code signature validation");
                    return bRet;
                }
            } 	
            catch (NoSuchAlgorithmException e)
            {
                JavaLogger.log("NoSuchAlgorithmException " + e);
                return false;
            }
            catch(InvalidKeyException e)
            {
                JavaLogger.log("InvalidKeyException " + e);
                return false;
            }
            catch(SignatureException e)
            {
                JavaLogger.log("SignatureException " + e);
                return false;
            }
            
            // The CN is taken from the same certificate whose key verified the signature, so a
            // valid signature by another signer still fails here.
            if(!CheckSigner(cert, strCommonName))
            {
                JavaLogger.log("Validation failed because common name did not match");
                return false;
            }

            bRet = ValidateCertificate(cert, ImCert);
            
            return(bRet);
        }
        catch(FileNotFoundException e)
        {
            JavaLogger.log("IsValid FileNotFoundException " + e);
            throw(e);
        }
        catch(CodeSignException e)
        {
            JavaLogger.log("When validating signature a CodeSignException occurred " + e);
            return(false);
        }
    }
    
    /**
     * Extracts the CodeSignature tlv from the catalog file.
     * 
     * @return the CodeSignTlv object containing the signature of the 
     * catalog and its associated data.
     * @throws FileNotFoundException if the catalog file were not found
     * @throws CodeSignException if the catalog file could not be read
     */
    private CodeSignTlv ExtractTlv_Catalog()
        throws FileNotFoundException, CodeSignException
    {
        // If the bytes cannot be parsed, the resulting TLV is rejected by the IsValid check in the
        // caller.
        CodeSignTlv csTlv = new CodeSignTlv();

        // first we open the catalog here
        JavaLogger.debuglog("Extract tlv from file: " + m_strCatalog);
        // The whole catalog is read into memory before parsing.
        byte[] bCatalog = BinaryFile.Read(m_strCatalog);
        csTlv.SetCodeSignTlv(bCatalog);
        
        return csTlv;
    }
    
    
    /**
     * Extracts the CodeSignature tlv from a file itself, the 
     * TLV is often appended to the end of an exe.
     * 
     * @param strPath to the file to extract the signature tlv from.
     * @return the CodeSignTlv object containing the signature of the 
     * file and its associated data.
     * @throws FileNotFoundException if the file were not found
     */
    private CodeSignTlv ExtractTlv_File(String strPath)
        throws FileNotFoundException, CodeSignException
    {
        CodeSignTlv csTlv = null;

        try
        {
            SignFile signFile = new SignFile();
            signFile.open(strPath);
            csTlv = signFile.GetTlv();
            return csTlv;
        }
        catch(FileNotFoundException e)
        {	
            // Both exceptions are rethrown unchanged so the caller can tell a missing file from a
            // bad signature block.
            throw(e);
        }
        catch(CodeSignException e)
        {
            throw(e);
        }
    }
    
    /**
     * Builds an X.509 certificate from its encoded bytes.
     * 
     * @param bCert the encoded certificate.
     * @return the generated certificate.
     * @throws IllegalArgumentException if bCert is null
     * @throws CertificateException if the bytes are not a valid certificate
     */
    private Certificate GenerateCertificate(byte[] bCert)
        throws IllegalArgumentException, CertificateException
    {
        if (null == bCert)
        {
            throw new IllegalArgumentException(
                    "Cert byte array must not be null");
        }
            
        Certificate cert = null;
        try 
        {
            ByteArrayInputStream baInputStream = new ByteArrayInputStream(bCert);
            // Only the first certificate in the bytes is decoded. Bytes that are not a certificate
            // raise CertificateException.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");		
            cert = cf.generateCertificate(baInputStream);
        }
        catch(CertificateException e)
        {
            throw(e);
        }
        
        return(cert);
    }
    
    /**
     * Checks that the common name of the cert signer matches 
     * strCommonName.
     * 
     * @param cert is the certificate holding the public key that was used
     * to validate the files signature.
     * @param strCommonName must equal the CN (common name) the certificate
     * contains for the verification to succeed.
     * @return true verification of certificate CN succeeded.
     */
    private boolean CheckSigner(Certificate cert, String strCommonName)
    {
        String strCN = "CN=";
        String strDblQuote = "\"";
        String strComma = ",";

		/*	The Cast to X509Certificate */
        X509Certificate x509Cert = (X509Certificate)cert;
        
        Principal certPrincipal = x509Cert.getSubjectDN();
        
        String strSubject = certPrincipal.getName();
        JavaLogger.debuglog("certificate SubjectDN name is:" + certPrincipal.getName());
        
		// Only the first "CN=" in the subject string is examined.
		int iIndexOfCNStart = strSubject.indexOf(strCN);
		if(iIndexOfCNStart == -1)
		{
			JavaLogger.debuglog("CN not found.");
			return false;
		}
		iIndexOfCNStart += strCN.length();
		
		// try to find a cn that is a dbl quoted string.
		int iIndexOfCNEnd = -1;
		// A CN that begins with a double quote runs to the closing quote, so a quoted value may
		// contain commas: CN="Acme, Inc", O=Acme gives Acme, Inc. If no closing quote follows, the
		// comma rule below applies from just after the opening quote.
		int iIndexOfDblQuote = strSubject.indexOf(strDblQuote, iIndexOfCNStart);
		if(iIndexOfDblQuote == iIndexOfCNStart)
		{
			// We found a DblQuote. Get index of first quote mark CN.
			iIndexOfCNStart = iIndexOfDblQuote + strDblQuote.length();
			
			// Get ending quote mark
			iIndexOfCNEnd = strSubject.indexOf(strDblQuote, iIndexOfCNStart);
			
		}
		
		// When not found we check strings up until the first "," or the end.
		if(iIndexOfCNEnd == -1)
		{
			// try and get index to the comma that must end the CN.
			iIndexOfCNEnd = strSubject.indexOf(strComma, iIndexOfCNStart);
			if(iIndexOfCNEnd == -1)
			{
				// Set index to the end of the string
				iIndexOfCNEnd = strSubject.length();
			}
		}
		
		
		// strFoundCN now holds the name of the CN.
		String strFoundCN = strSubject.substring(iIndexOfCNStart, iIndexOfCNEnd);
		
		// The strings match
		if (0 == strCommonName.compareTo(strFoundCN))
		{
			return true;
		}
		else
		{
			return false;
		}
    }
    
    /**
     * Returns true only if the chain validates against every certificate entry in the cacerts file
     * of the running Java. Any failure, including an unreadable cacerts, yields false.
     */
    private boolean ValidateCertificate(Certificate myCert, Certificate ImCert)
            throws IllegalArgumentException
    {
        if (null == myCert)
        {
            throw(new IllegalArgumentException(
               "Cert must not be null"));
        }
        
        try
        {
            CertificateFactory cf = CertificateFactory.getInstance("X509");	
            
            // The signer certificate goes first and the intermediate after it, because a CertPath
            // is ordered from the target toward the trust anchor. With no intermediate, the signer
            // alone must chain to an anchor.
            List mylist = new ArrayList();
            mylist.add(myCert);
            if (null != ImCert)
            {
                mylist.add(ImCert);
            }
            
            // The trusted roots come from the cacerts file of this java.
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

            String strcacertsPath = new StringBuffer()
            				.append(System.getProperty("java.home"))
            				.append(File.separatorChar).append("lib")
            				.append(File.separatorChar).append("security")
            				.append(File.separatorChar).append("cacerts").toString();
            // Loading with a null password skips the keystore integrity check.
            keyStore.load(new FileInputStream(strcacertsPath), null);
            
            JavaLogger.debuglog("cacerts path " + strcacertsPath);
            
            Enumeration enumAliases = keyStore.aliases();
            Set myAnchorSet = new HashSet();
            while (enumAliases.hasMoreElements())
            {
                String alias = (String) enumAliases.nextElement();
                // Only certificate entries become anchors. If none are found, PKIXParameters
                // rejects the empty set, and the general catch below turns that into false.
                if (keyStore.isCertificateEntry(alias))
                {
                    TrustAnchor anchorT = new TrustAnchor((X509Certificate)
                            keyStore.getCertificate(alias), null);
                    myAnchorSet.add(anchorT);
                }
            }
            CertPath cp = cf.generateCertPath(mylist); 
            PKIXParameters params = new PKIXParameters(myAnchorSet);
            // Revocation is not checked, so validation needs no CRL or OCSP access.
            params.setRevocationEnabled(false);
            CertPathValidator cpv = CertPathValidator.getInstance("PKIX");

            // validate throws on failure, so reaching the end of the try means the path is valid.
            cpv.validate(cp, params);
        }
        catch(CertPathValidatorException e)
        {
            JavaLogger.log("CertPathValidatorException " + e);
            return false;
        }
        catch(Exception ee)
        {
            JavaLogger.log("ValidateCertificate Exception " + ee);
            return false;
        }
		
	return true;
    }
	
    /**
     * Copies the native library from the jar resources to a uniquely
     * named file in the temp directory and loads it.  Does nothing on
     * systems other than Windows and Mac.
     * 
     * @param name base name of the library without extension.
     * @throws IOException if the library could not be written.
    */
    private void loadLib(String name) throws IOException {
    	String strRes = null;
        String strTemp = null;

    	if(WhichOs.isOsWindows())
    	{
    		name = new StringBuffer().append(name).append(
    									".dll").toString();
        }
    	else if(WhichOs.isOsMac())
    	{
    		name = new StringBuffer().append(name).append(".so").toString();
        }
    	else
    	{
    		// On Linux nothing is loaded. IsValid never sends Linux to the JNI path.
    		return;
        }
    	
        // The library is read from the jar under /GalveLio/, for example /GalveLio/jniverify.dll
        // on Windows.
        strRes = new StringBuffer().append("/GalveLio/").append(name).toString();
        
        Calendar now = Calendar.getInstance();
		// The timestamp prefix gives each call its own file name, so every JNI check writes and
		// loads a new copy of the library in the temp directory.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddhhmmssS");
		strTemp = formatter.format(now.getTime());
        strTemp = new StringBuffer().append(strTemp).append(name).toString();
    	
    	InputStream in = getClass().getResourceAsStream(strRes);
        File fileOut = new File(new StringBuffer().append(
            							System.getProperty("java.io.tmpdir"))
            							.append(File.separatorChar)
            								.append(strTemp).toString());
        OutputStream out = new FileOutputStream(fileOut);
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) >= 0)
            out.write(buf, 0, len);
        in.close();
        out.close();
        System.load(fileOut.getAbsolutePath());

    }
}
