/*
 * Splits a signed file into its original content and the signature structure appended after it.
 * open reads the whole file and computes the length of the content part. For scripts starting with
 * a bash or sh shebang, that length is read from a hex value after BASH_BASE_SIZE= in the first
 * 1000 characters. For 32-bit little-endian ELF files with machine EM_386, it is the end of the
 * section header table. GetTlv then parses the bytes past that length, or returns a structure
 * given to SetTlv, and it requires a successful open first.
 */
package GalveLio;

import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SignFile
{
    /**
     * A file counts as a script when its first 20 characters start with either shebang.
     */
    private static final String m_strBashHeader_bash = "#!/bin/bash"; 
    private static final String m_strBashHeader_sh = "#!/bin/sh"; 
    /**
     * The marker is searched for in the first 1000 characters; its value follows it directly and
     * is read as exactly ten characters, the width of the default below.
     */
    private static final String m_strBashSizeVariable = "BASH_BASE_SIZE=";
    private static final String m_strBashSizeVariableDefault = "0x00000000";// used in Bash Sign file, BASH_BASE_SIZE
    /**
     * Holds the whole file as read by open.
     */
    private byte[] m_bFileBuf = null;
    /**
     * Holds the leading part of the file before any signature structure; once it is set, GetBinary
     * returns it unchanged.
     */
    private byte[] m_bBinaryBuf = null;
    /**
     * Holds the structure given to SetTlv; GetTlv returns it in preference to parsing the file.
     */
    private CodeSignTlv m_csTlv = null;
    
    //********************* Constructor
    public SignFile()
    {
        
    }
    
    //**************** Standard Public Methods
    public void open( String strPath)
    		  throws FileNotFoundException,
    		         CodeSignException
    {
        //make sure internal state is reset
        ClearPrivateData();
        try
        {
            // The file buffer must be set before GetBinary, which detects the type from it.
            // ClearPrivateData runs first because GetBinary returns any non-null m_bBinaryBuf, so
            // a buffer left from an earlier file would come back instead. If GetBinary throws,
            // m_bBinaryBuf stays null and GetTlv refuses to work.
            m_bFileBuf = BinaryFile.Read( strPath);
            m_bBinaryBuf = GetBinary();
        }
        catch (FileNotFoundException e)
        {
            throw e;
        }
        catch (CodeSignException e)
        {
            throw e;
        }
    }
    
    /**
     * Chooses by content, not by file name: the shebang test runs first, so a script is never
     * parsed as ELF, and anything that is neither type throws.
     */
    public byte[] GetBinary() throws CodeSignException
    {
    	byte[] bBinaryBuf = null;

        if (null != m_bBinaryBuf)
            return m_bBinaryBuf;
                
        // get the binary - strip off tlv - need to know executable type
        if (IsBashFile())
        {
        	bBinaryBuf = GetBashBinary();
        	return bBinaryBuf;
        }
        else if(isElfFile())
        {
        	bBinaryBuf = getElfBinary();
        	return bBinaryBuf;
        }
        else
        	// throw exception that we only support bash shell or ELF files
        	throw new CodeSignException("Only support signable bash or binary files");
    }
    
    /**
     * Requires a successful open. Equal lengths mean nothing follows the content, as with a script
     * whose size value is 0 and so covers the whole file. Each call made without SetTlv parses the
     * file again into a new object.
     */
    public CodeSignTlv GetTlv() 
    		throws NullPointerException,
    		       CodeSignException
    {
        if (null == m_bFileBuf || null == m_bBinaryBuf)
        	throw( new NullPointerException("GetTlv - Signable file was not openned"));
        
        if (null != m_csTlv)
        	return m_csTlv;
        
        // create CodeSignTlv - load from code sign file
        if (m_bBinaryBuf.length == m_bFileBuf.length)
        	throw new CodeSignException( "File has not been signed, there is no signature structure attached to the file");
        
        CodeSignTlv csTlv = new CodeSignTlv();
        // For example, a 5000-byte file whose content part is 4800 bytes yields a 200-byte buffer.
        byte[] bTlvBuf = new byte[(m_bFileBuf.length - m_bBinaryBuf.length)];
        System.arraycopy( m_bFileBuf, m_bBinaryBuf.length, bTlvBuf, 0, bTlvBuf.length);
        csTlv.SetCodeSignTlv( bTlvBuf);
        
        return csTlv;
    }
    
    /**
     * Creates a structure first if none is stored, and a new one holds the constructor's cookie
     * entry before the bytes are loaded. Returns true whenever it does not throw.
     */
    public boolean SetTlv( byte[] bTlvBuf)
					throws IllegalArgumentException
	{
        if (null == bTlvBuf)
            throw( new IllegalArgumentException( "byte[] parameter must not be null"));
        
        if (null == m_csTlv)
        	m_csTlv = new CodeSignTlv();
        m_csTlv.SetCodeSignTlv( bTlvBuf);
        
        return true;
	}
    
    /**
     * Stores the caller's object itself, so the caller's later changes to it are seen through
     * GetTlv.
     */
    public boolean SetTlv( CodeSignTlv csTlv)
	throws IllegalArgumentException
    {
    	if (null == csTlv)
    		throw( new IllegalArgumentException( "CodeSignTlv parameter must not be null"));
    	
            m_csTlv = csTlv;
            
            return true;
    }
    
    /**
     * Resets all three fields so that GetBinary and GetTlv cannot return results from a previously
     * opened file.
     */
    private void ClearPrivateData()
    {
        m_bFileBuf = null;
        m_bBinaryBuf = null;
        m_csTlv = null;
    }
    
    /**
     * Decodes at most the first 20 bytes with the default charset; shorter files are decoded
     * whole, so an empty file fails both prefix tests.
     */
    private boolean IsBashFile()
    					throws NullPointerException
    {
        if (null == m_bFileBuf)
            throw( new NullPointerException( "IsBashFile - Sign File must be open before checking type"));

    	String strStart = new String(m_bFileBuf, 0, Math.min(20, m_bFileBuf.length)); 
		    	
    	if (strStart.startsWith( m_strBashHeader_bash) ||
    		strStart.startsWith( m_strBashHeader_sh))
    		return true;
    	
    	return false;
    }
    /**
     * Parses a new header on each call; a file shorter than 52 bytes leaves every field zero, so
     * the test returns false instead of throwing.
     */
    private boolean isElfFile()
										throws NullPointerException
	{
		if (null == m_bFileBuf)
			throw( new NullPointerException( "isElfFile - Sign File must be open before checking type"));
		Elf32_Ehdr elf32Hdr = new Elf32_Ehdr( m_bFileBuf);
		return elf32Hdr.IsElfFile();	
	}

    /**
     * Rejects a declared length below zero or beyond the file, then copies that many leading
     * bytes; for example, BASH_BASE_SIZE=0x00000400 in a 1500-byte file yields the first 1024
     * bytes and leaves 476 for GetTlv.
     */
    private byte[] GetBashBinary() throws CodeSignException
    {
    	try
    	{
    		// get length
        	int iBinaryLen = GetBashBinaryLength();
        	if (iBinaryLen < 0 || iBinaryLen > m_bFileBuf.length)
        		throw new CodeSignException( "The Length of the Bash file exceeds the file size");
    		byte[] bBuffer = new byte[iBinaryLen];
        	
        	//copy buffer to new buffer of right length
        	System.arraycopy( m_bFileBuf, 0, bBuffer, 0, iBinaryLen);
        	    		
        	return bBuffer;
    	}
    	catch (CodeSignException e)
    	{
    		throw e;
    	}
    }
    
    /**
     * Unlike scripts, where 0 means the whole file, a computed length of zero is an error here;
     * for example, e_shoff 4096 with 20 sections of 40 bytes gives 4896.
     */
    private byte[] getElfBinary() throws CodeSignException
    {
    	byte[] bBuffer = null;
    	// get length
    	int iBinaryLen = getElfBinaryLength();
    	if(iBinaryLen <= 0)
    	{
    		throw new CodeSignException("The Length of the Elf file is zero");
    	}
    	if(iBinaryLen > m_bFileBuf.length)
    	{
    		throw new CodeSignException("The Length of the Elf file exceeds the file size");
    	}
    	bBuffer = new byte[iBinaryLen];
    	System.arraycopy( m_bFileBuf, 0, bBuffer, 0, iBinaryLen);
    	return bBuffer;
    }
    
    /**
     * Returns the character index just past the 15-character marker, so a marker starting at index
     * 30 gives 45. SetBashBinaryLength uses this index as a byte offset, which lines up only when
     * each decoded character came from one byte.
     */
    private int GetBashBinarySizeOffset()
									throws CodeSignException
    {
    	if (null == m_bFileBuf)
    		throw new CodeSignException( "SignFile has not been initialized.  Must call SignFile.open");

        //find total size variable
    	int iOffsetBashSize;
    		
    	String strStart = new String(m_bFileBuf, 0, Math.min(1000, m_bFileBuf.length)); 
    	iOffsetBashSize = strStart.indexOf( m_strBashSizeVariable);
    	if (-1 == iOffsetBashSize)
    		throw new CodeSignException( "Not a signable Bashe file");

        JavaLogger.debuglog( "SignFile::GetBashBinarySizeOffset iOffsetBashSize = " + iOffsetBashSize);
        JavaLogger.debuglog( "SignFile::GetBashBinarySizeOffset m_strBashSizeVariable.length() = " + m_strBashSizeVariable.length());

    	//skip past the variable name to the start of its value
    	iOffsetBashSize += m_strBashSizeVariable.length();
        JavaLogger.debuglog( "SignFile::GetBashBinarySizeOffset iOffsetBashSize = " + iOffsetBashSize);

        return iOffsetBashSize;
    } 
    /**
     * Decodes the ten characters after the marker with Integer.decode, so 0x00000400 gives 1024.
     * Text too short to hold them throws StringIndexOutOfBoundsException, and text that cannot be
     * parsed throws NumberFormatException, not CodeSignException.
     */
    private int GetBashBinaryLength()
	throws CodeSignException
    {
    	int iOffsetBashSize = 0;
    	try
    	{
    		iOffsetBashSize = GetBashBinarySizeOffset();
    	}
    	catch (CodeSignException e)
    	{
    		throw e;
    	}
    	String strStart = new String(m_bFileBuf, 0, Math.min(1000, m_bFileBuf.length)); 
        String strBaseSize = strStart.substring( iOffsetBashSize, iOffsetBashSize + m_strBashSizeVariableDefault.length());
        JavaLogger.debuglog( "SignFile::GetBashBinaryLength strBaseSize = " + strBaseSize);
        Integer intBaseSize = Integer.decode( strBaseSize);
        int iBaseSize = intBaseSize.intValue();
        JavaLogger.debuglog( "SignFile::GetBashBinaryLength iBaseSize = " + iBaseSize);
    	
        // A script still holding the 0x00000000 placeholder counts as content in full, so GetTlv
        // then reports it as unsigned.
        if (0 == iBaseSize)
    	    return m_bFileBuf.length;
    	else
    	    return iBaseSize;
    }
    
    /**
     * Formats the length as 0x followed by eight hex digits, so 1024 becomes 0x00000400, the same
     * width GetBashBinaryLength reads. It writes this over the value in m_bBinaryBuf, while the
     * offset is found in m_bFileBuf, so both buffers must share their leading bytes, as they do
     * after open.
     */
    private void SetBashBinaryLength(int iBinaryLen)
    	throws CodeSignException
    {

    	// convert BinaryLen to a string
    	// fill a 'Length' preset field of the bash file with it
    	
        try
        {
        	String strIntHex = Integer.toHexString( iBinaryLen);

        	String strBase = "0x";
            // Integer.toHexString gives at most eight digits for an int, so the written field is
            // always ten bytes.
            for(int i = 0 ; i < ( 8 - strIntHex.length() ); i++)
            {
            	strBase += "0";
            }
            
            String strBinaryLenHex = strBase + strIntHex ;
            byte[] bBinaryLenHex = strBinaryLenHex.getBytes();
            
        	int iOffsetBashSize = GetBashBinarySizeOffset();
        	System.arraycopy (bBinaryLenHex, 0, m_bBinaryBuf, iOffsetBashSize, bBinaryLenHex.length);
        }
        catch (CodeSignException e)
        {
            throw e;
        }
    }

    /**
     * Re-parses the header and throws for anything IsElfFile rejects, so no length is computed
     * from an unchecked header.
     */
    private int getElfBinaryLength() throws CodeSignException
	{
		int iLength = 0;
		Elf32_Ehdr elf32Hdr = new Elf32_Ehdr(m_bFileBuf);
		if(elf32Hdr.IsElfFile())
		{
			iLength = elf32Hdr.GetElfBinaryLength();
		}
		else
		{
			throw new CodeSignException ("Unable to retrieve length of non-Elf file");
		}	
		return iLength;
	}

	/**
	 * Holds the fixed-size header fields of a 32-bit ELF file, read from the start of the buffer.
	 */
	private class Elf32_Ehdr
	{
    	// e_ident index constants
        private static final int    EI_MAG0             = 0;          // e_ident[] index constants
        private static final int    EI_MAG1             = 1;
        private static final int    EI_MAG2             = 2;
        private static final int    EI_MAG3             = 3;
        private static final int    EI_CLASS            = 4;          // fifth byte in file
        private static final int    EI_DATA             = 5;          // sixth byte in file
        private static final int    EI_VERSION          = 6;          // seventh byte in file                                                                                                                                               
        private static final int    EI_OSABI            = 7;          // eighth byte in file                                                                                                                                               
        private static final int    EI_ABIVERSION       = 8;          // ninth byte in file                                                                                                                                                
        private static final int    EI_PAD              = 9;          // first padding byte starting byte 10                                                                                                                              
        private static final int    EI_NIDENT           = 16;         // size of e_ident[]                                                                                                                                            
        
        // magic number constants
        private static final byte    ELFMAG0             = 0x7F;       // identifies value in e_ident[EI_MAG0]
        private static final byte    ELFMAG1             = 'E';        // identifies value in e_ident[EI_MAG1]
        private static final byte    ELFMAG2             = 'L';        // identifies value in e_ident[EI_MAG2]
        private static final byte    ELFMAG3             = 'F';        // identifies value in e_ident[EI_MAG3]
        
        // ELF class constants
        private static final int    ELFCLASSNONE        = 0;          // invalid class
        private static final int    ELFCLASS32          = 1;          // 32 bit objects
        private static final int    ELFCLASS64          = 2;          // 64 bit objects
        private static final int    ELFCLASSNUM         = 3;          // Invalid class number; mirrors invalid data encoding scheme
        
        // ELF data encoding scheme constants
        private static final int    ELFDATANONE         = 0;          // invalid data encoding
        private static final int    ELFDATA2LSB         = 1;          // least significant bit (LSB) least address
        private static final int    ELFDATA2MSB         = 2;          // most significant bit (MSB) least address
        private static final int    ELFDATANUM          = 3;          // Invalid data encoding; mirrors invalid class
        
        // Processor machine values constants 
        private static final int    EM_NONE             = 0;          // No machine
        private static final int    EM_M32              = 1;          // AT&T WE 32100
        private static final int    EM_SPARC            = 2;          // SPARC
        private static final int    EM_386              = 3;          // Intel 80386
        private static final int    EM_68K              = 4;          // Motorola 68000
        private static final int    EM_88K              = 5;          // Motorola 88000
        private static final int    EM_486              = 6;          // Intel 80486
        private static final int    EM_860              = 7;          // Intel 80860
        private static final int    EM_MIPS             = 8;          // MIPS I Architecture
        
        // sizeOfElfHdr
        private static final int    sizeOfElfHdr          = 52;          // Size 
        
        /**
         * Stays all zero when the buffer is shorter than the header, and then IsElfFile returns
         * false.
         */
        private Elf32_Ehdr_struct m_elf32Struct = new Elf32_Ehdr_struct();
        
        public class Elf32_Ehdr_struct
        {
        	public byte[] e_ident = new byte[EI_NIDENT];
        	public short e_type;
        	public short e_machine;
        	public int e_version;
        	public int e_entry;
        	public int e_phoff;
        	public int e_shoff;
        	public int e_flags;
        	public short e_ehsize;
        	public short e_phentsize;
        	public short e_phnum;
        	public short e_shentsize;
        	public short e_shnum;
        	public short e_shstrndx;        
        }
        

        /**
         * Assumes little-endian order before EI_DATA is checked; IsElfFile later rejects any other
         * encoding.
         */
        public Elf32_Ehdr(byte[] bBuffer)
		{
			ByteBuffer byteBuf = null;
			if(sizeOfElfHdr <= bBuffer.length)
			{
				byteBuf = ByteBuffer.wrap(bBuffer);
				byteBuf.order(ByteOrder.LITTLE_ENDIAN);        
				
				for(int i = 0; i < EI_NIDENT; i++)
				{
					m_elf32Struct.e_ident[i] = byteBuf.get(); 
				}
				m_elf32Struct.e_type = byteBuf.getShort(); 
				m_elf32Struct.e_machine = byteBuf.getShort();
				m_elf32Struct.e_version = byteBuf.getInt(); 
				m_elf32Struct.e_entry = byteBuf.getInt();
				m_elf32Struct.e_phoff = byteBuf.getInt(); 
				m_elf32Struct.e_shoff = byteBuf.getInt(); 
				m_elf32Struct.e_flags = byteBuf.getInt(); 
				m_elf32Struct.e_ehsize = byteBuf.getShort(); 
				m_elf32Struct.e_phentsize = byteBuf.getShort(); 
				m_elf32Struct.e_phnum = byteBuf.getShort();
				m_elf32Struct.e_shentsize = byteBuf.getShort(); 
				m_elf32Struct.e_shnum = byteBuf.getShort(); 
				m_elf32Struct.e_shstrndx = byteBuf.getShort(); 		
			}
		}     

		// accepts only 32 bit little endian Intel 386 ELF files
		public boolean IsElfFile()
		{
			JavaLogger.debuglog( "elf32Struct.e_ident[EI_MAG0] " + m_elf32Struct.e_ident[EI_MAG0]);
			JavaLogger.debuglog( "elf32Struct.e_ident[EI_MAG1] " + m_elf32Struct.e_ident[EI_MAG1]);
			JavaLogger.debuglog( "elf32Struct.e_ident[EI_MAG2] " + m_elf32Struct.e_ident[EI_MAG2]);
			JavaLogger.debuglog( "elf32Struct.e_ident[EI_MAG3] " + m_elf32Struct.e_ident[EI_MAG3]);
			JavaLogger.debuglog( "elf32Struct.e_ident[EI_CLASS] " + m_elf32Struct.e_ident[EI_CLASS]);
			JavaLogger.debuglog( "elf32Struct.e_ident[EI_DATA] " + m_elf32Struct.e_ident[EI_DATA]);
			JavaLogger.debuglog( "elf32Struct.e_machine " + m_elf32Struct.e_machine);
			
			// All seven tests must pass; a 64-bit or big-endian file, or another machine type,
			// gives false, and GetBinary then rejects the file.
			if (ELFMAG0 == m_elf32Struct.e_ident[EI_MAG0] &&
					ELFMAG1 == m_elf32Struct.e_ident[EI_MAG1] &&
					ELFMAG2 == m_elf32Struct.e_ident[EI_MAG2] &&
					ELFMAG3 == m_elf32Struct.e_ident[EI_MAG3] &&
					ELFCLASS32 == m_elf32Struct.e_ident[EI_CLASS] &&
					ELFDATA2LSB == m_elf32Struct.e_ident[EI_DATA] && 
					EM_386 == m_elf32Struct.e_machine)
			{
				return true;
			}
			else
			{
				return false;
			}
			
		}
			
		/**
		 * Treats the content as ending where the section header table ends: offset plus entry
		 * count times entry size.
		 */
		public int GetElfBinaryLength()
		{
			int iLength = 0;
			iLength = m_elf32Struct.e_shoff + (m_elf32Struct.e_shnum * m_elf32Struct.e_shentsize);
			return iLength;
		}
	}
}
