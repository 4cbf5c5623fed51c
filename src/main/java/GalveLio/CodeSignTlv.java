/*
 * Wraps a TLV container of typed byte values that make up a signature structure: a fixed cookie, a
 * certificate, intermediate certificates and per-file signatures. A new instance starts with the
 * cookie entry. SetCodeSignTlv hands raw bytes to the TLV, after which IsValid checks that the
 * cookie entry matches the constant. Signatures are keyed by the file's base name, which
 * GetTlvFileTypeFromFile maps to one of two type codes, so only two file names can be signed.
 * Every setter adds its entry through AddAttribute.
 */
package GalveLio;

import java.io.File;

class CodeSignTlv
{
    /**
     * GetTlvFileTypeFromFile returns this for unsupported names; no method here stores an entry
     * with this type.
     */
    private static final short TYPE_INVALID = 0;
    private static final short TYPE_COOKIE = 1;
    private static final short TYPE_CERTIFICATE = 2;
    private static final short TYPE_IM_CERTIFICATE = 3;
    private static final short TYPE_DATE = 4;
    /**
     * Codes 100 and 101 key the per-file signatures, chosen by file name in
     * GetTlvFileTypeFromFile.
     */
    private static final short TYPE_SIGNATURE_VPNDOWNLOADER_BIN = 100;
    private static final short TYPE_SIGNATURE_VPNDOWNLOADER_SH = 101;
    private static final short TYPE_VPNAGENT = 102;
    
    /**
     * AddCookie stores this string's getBytes() form, and IsValid decodes the stored bytes with
     * the same default charset before comparing.
     */
    private static final String COOKIE = "S!cV!j!dqeayIVDMPT!A!kfkjvddSBJJJ!V!eznRGBF";
    /**
     * These are base names, not paths, and they are matched exactly and case-sensitively.
     */
    private static final String STR_VPNDOWNLOADER_SH = "vpndownloader.sh";
    private static final String STR_VPNDOWNLOADER_BIN = "vpndownloader";
    
    private TLV m_tlv = new TLV();
    
    public CodeSignTlv()
    {
        // a signature structure built here carries the cookie IsValid asks for
        AddCookie();
    }

    public byte[] GetCodeSignTlv()
    {
        return m_tlv.GetTlv();
    }

    public void SetCodeSignTlv( byte[] bBuffer)
    {
        m_tlv.SetTlv(bBuffer);
    }
    
    /**
     * True only when a cookie entry exists and decodes to exactly COOKIE; a loaded structure
     * without that entry, or with any other text in it, fails.
     */
    public boolean IsValid()
    {
        byte[] bCookie;
        
        // verify cookie
        bCookie = m_tlv.GetInfoByType( TYPE_COOKIE);
        if (null == bCookie)
            return false;
        
        String strTest = new String( bCookie);
        if (0 != strTest.compareTo( COOKIE))
            return false;
        
        return true;
    }
    public byte[] GetCert()
    {
        return m_tlv.GetInfoByType( TYPE_CERTIFICATE);
    }
    
    /**
     * Builds the same entry shape as AddImCert and differs only in the type code; null is rejected
     * before the TLV is touched.
     */
    public void SetCert(byte[] bCert)
						throws IllegalArgumentException
	{
        if (null == bCert)
            throw(new IllegalArgumentException( "CodeSignTlv.SetCert - bCert must not be null"));
            
            TLV.NonBasicTLV nonbasicTlv = new TLV.NonBasicTLV();
            nonbasicTlv.sType = TYPE_CERTIFICATE;
            nonbasicTlv.bValue = bCert;
            
            m_tlv.AddAttribute( nonbasicTlv);
	}
    
    public byte[] GetImCert()
    {
        return m_tlv.GetInfoByType( TYPE_IM_CERTIFICATE);
    }
    
    /**
     * Null is rejected before the TLV is touched, so a failed call leaves the structure unchanged.
     */
    public void AddImCert(byte[] bCert)
        				 throws IllegalArgumentException
	{
        if (null == bCert)
            throw(new IllegalArgumentException( "CodeSignTlv.AddImCert - bCert must not be null"));

        TLV.NonBasicTLV nonbasicTlv = new TLV.NonBasicTLV();
        nonbasicTlv.sType = TYPE_IM_CERTIFICATE;
        nonbasicTlv.bValue = bCert;

        m_tlv.AddAttribute( nonbasicTlv);
    }
	
    /**
     * Returns null without querying the TLV when the name is not one of the two supported names;
     * otherwise it returns what GetInfoByType gives for that type.
     */
    public byte[] GetSignature(String strFile)
	{
    	byte[] bSignature = null;
    	
    	// get type
    	short sType = GetTlvFileTypeFromFile( strFile);
    	
    	if (TYPE_INVALID == sType)
    		return bSignature;
    	
    	bSignature = m_tlv.GetInfoByType( sType);
    	
    	return bSignature;
	}
    
    /**
     * Checks both arguments, then the file name; for example, a path ending in run.sh throws
     * CodeSignException, while one ending in vpndownloader.sh is stored under type 101.
     */
    public void SetSignature(String strFile,
    						byte[] bSignature)
    					throws IllegalArgumentException,
    						   CodeSignException
	{
        if (null == strFile)
            throw( new IllegalArgumentException( "strFile must not be null"));
        
        if (null == bSignature)
            throw( new IllegalArgumentException( "Signature buffer must not be null"));
        
    	// get type
        short sType = GetTlvFileTypeFromFile( strFile);
        if (TYPE_INVALID == sType)
            throw( new CodeSignException( strFile + "is not supported for signing"));
        
        TLV.NonBasicTLV nonbasicTlv = new TLV.NonBasicTLV();
        nonbasicTlv.sType = sType;
        nonbasicTlv.bValue = bSignature;

        m_tlv.AddAttribute( nonbasicTlv);
	}
    
    // helper functions
    private void AddCookie()
    {
        TLV.NonBasicTLV nonbasicTlv = new TLV.NonBasicTLV();
        nonbasicTlv.sType = TYPE_COOKIE;
        nonbasicTlv.bValue = COOKIE.getBytes();
        
        m_tlv.AddAttribute( nonbasicTlv);
        
    }

    /**
     * Drops everything up to the last File.separatorChar and compares the rest; for example, with
     * '/' as the separator, "a/b/vpndownloader" becomes "vpndownloader" and gives type 100, and a
     * name with no separator is compared as is.
     */
    private short GetTlvFileTypeFromFile( String strPath)
    					  throws IllegalArgumentException
	{
        short sType = TYPE_INVALID;
        String strFName;

		if (null == strPath)
			throw( new IllegalArgumentException( "File parameter can not be null"));
		
		strFName = strPath;
        // Only File.separatorChar splits the path; any other separator stays part of the compared
        // name.
        if (strFName.lastIndexOf( File.separatorChar) >= 0)
                strFName = strFName.substring( strFName.lastIndexOf( File.separatorChar) + 1);

        if (0 == strFName.compareTo( STR_VPNDOWNLOADER_SH))
                sType = TYPE_SIGNATURE_VPNDOWNLOADER_SH;
        else if (0 == strFName.compareTo( STR_VPNDOWNLOADER_BIN))
                sType = TYPE_SIGNATURE_VPNDOWNLOADER_BIN;
        else 
        	sType = TYPE_INVALID;
        
        return sType;
	}
    
} // end of class
