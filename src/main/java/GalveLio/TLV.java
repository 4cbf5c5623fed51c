package GalveLio;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Class to manage Type-Length-Value tuples.
 * A TLV contains an array of these tuples.  These tuples
 * come in two types: 
 *  BasicTlv: A tuple containing only two data values
 *    1) Type
 *    2) Value
 *  NonBasicTlv: A tuple containing three data values
 *    1) Type
 *    2) Length
 *    3) Value
 *  Note: the high order bit of the type field is 1 for basic
 *  and 0 for nonbasic tlv tuples.
 *    
 */
public class TLV {
    //	Holder for the type and value of a basic tlv, filled in by
    //GetAttribute since a method can only return one value.
    public static class BasicTLV
    {
    	public BasicTLV(short sType, short sValue)
    	{
    		this.sType = sType;
    		this.sValue = sValue;
    	}
    	
    	public BasicTLV()
    	{
    		this.sType = 0;
    		this.sValue = 0;
    	}
    	
    	public short sType = 0;
    	public short sValue = 0;
    }
    
    //	Holder for the type and value of a non basic tlv, filled in by
    //GetAttribute since a method can only return one value.
    public static class NonBasicTLV
    {
    	public NonBasicTLV(short sType, byte[] bValue)
    	{
    		this.sType = sType;
    		this.bValue = new byte[bValue.length];
    		System.arraycopy(bValue, 0, this.bValue, 0, bValue.length);
    	}
    	
    	public NonBasicTLV()
    	{
    		this.sType = 0;
    		this.bValue = null;
    	}
    	
    	public short sType = 0;
    	public byte[] bValue = null;
    }
    
    
    //	This class is wrapper class for a int so that access to the int by reference can
    //occur.  The function NextTlv requires access to a int that is the index
    //to the tlv requested.
    public static class TLVHANDLE
    {
    	public int iTlvHandle = 0;
    }
    
    // Internal List of TypeLengthValue classes.
    private List m_listTlv = new LinkedList();
    
    private static final int TLV_BASIC_SIZE = 2;
    
    /**
     * Generate the string for a TLV.
     * 
     * @return String for a TLV.
     */
    public String toString()
    {
        String strOut = "TLV [\n";
        for (int i = 0; i < m_listTlv.size(); i++)
        {
            SingleTLV singleTlv = (SingleTLV) m_listTlv.get(i);
            strOut += "\t" + singleTlv;
        }
        strOut += "]";

        return strOut;
    }

    /**
     * Check if tlv contains a basic value or non basic value.
     *  
     * @param tlvHandle containing a iTlvHandle value.
     * @return true if TLV at iTlvHandle contains a basic value else
     * false.
     * @throws IndexOutOfBoundsException if iTlvHandle is not within range
     * of the tlv tuples.
     */
    public boolean IsBasicValue(TLVHANDLE tlvHandle) 
    	throws IndexOutOfBoundsException
    {
    	SingleTLV singleTLV = null;
    	singleTLV = (SingleTLV) m_listTlv.get(tlvHandle.iTlvHandle);
    	return(singleTLV.IsBasicValue());
    }
    
    /**
     * Get a basic TLV tuple at the position requested.
     * 
     * @param tlvHandle containing a iTlvHandle value.
     * @param basicTlv storage for the tlv data.
     * @throws IllegalArgumentException if basicTlv is null
     * @throws IndexOutOfBoundsException if iTlvHandle is not within range
     * of the tlv tuples.
     */
    public void GetAttribute(TLVHANDLE tlvHandle, BasicTLV basicTlv) 
    	throws IndexOutOfBoundsException, IllegalArgumentException
    {   	
    	SingleTLV singleTLV = null;
    	singleTLV = (SingleTLV) m_listTlv.get(tlvHandle.iTlvHandle);
    	singleTLV.GetAttribute(basicTlv);
    }
    
    /**
     * Get a non basic TLV tuple at the position requested.
     * 
     * @param tlvHandle containing a iTlvHandle value.
     * @param nonbasicTlv is the storage for the tlv data.
     * @throws IndexOutOfBoundsException if iTlvHandle is not within range
     * of the tlv tuples.
     */
    public void GetAttribute(TLVHANDLE tlvHandle, NonBasicTLV nonbasicTlv)
		throws IndexOutOfBoundsException, IllegalArgumentException
    {   	
    	SingleTLV singleTLV = null;
    	singleTLV = (SingleTLV) m_listTlv.get(tlvHandle.iTlvHandle);
    	singleTLV.GetAttribute(nonbasicTlv);
    }

    /**
     * Add a basic tlv structure to the list of tlvs.
     * 
     * @param basicTLV pointer to the storage for the tlv attribute to be added.
     * @throws IllegalArgumentException  if basicTLV is null.
     */
    public void AddAttribute(BasicTLV basicTLV) throws IllegalArgumentException
    {   	
    	if (null == basicTLV)
    	{
			throw new IllegalArgumentException(
			    "BasicTLV must not be null");    		
    	}
    	
    	SingleTLV singleTlv = new SingleTLV();
    	singleTlv.SetAttribute(basicTLV);
		
		m_listTlv.add(singleTlv);
    }
    
    /**
     * Add a non-basic tlv structure to the list of tlvs.
     * 
     * @param nonbasicTLV pointer to the storage for the tlv attribute
     * to be added.
     * @throws IllegalArgumentException  if nonbasicTLV is null.
     */
    public void AddAttribute(NonBasicTLV nonbasicTLV) 
    	throws IllegalArgumentException
    {	
    	if (null == nonbasicTLV)
    	{
			throw new IllegalArgumentException(
											"NonBasicTLV must not be null");    		
    	}
    	
    	SingleTLV singleTlv = new SingleTLV();
    	singleTlv.SetAttribute(nonbasicTLV);
		
		m_listTlv.add(singleTlv);
    }

    /**
     * Advance the handle to the next TLV.
     * 
     * @param tlvHandle containing iTlvHandle in the range of zero to the 
     * number TLVs minus two.
     * @throws IndexOutOfBoundsException  if iTlvHandle+1 is not less than the
     * number of tlvs.
     */
    public void NextTlv(TLVHANDLE tlvHandle) throws IndexOutOfBoundsException
    {
        int iListSize = m_listTlv.size();
    	
        if(iListSize > (tlvHandle.iTlvHandle + 1))
    	{
    		tlvHandle.iTlvHandle++;
    		return;
    	}
    	
    	throw new IndexOutOfBoundsException();
    }
    
    /**
     * Determine if the list contains a tlv after the handle.
     * 
     * @param tlvHandle containing iTlvHandle in the range of zero to the
     * number TLVs minus two, or -1 to get the first TLV.
     * @return Returns true if a tlv exists after the handle.
     */
    public boolean HasNextTlv(TLVHANDLE tlvHandle)
    {
        int iListSize = m_listTlv.size();
    	
        if(iListSize > (tlvHandle.iTlvHandle + 1))
    	{
    		return true;
    	}
    	
    	return false;
    }    

    //-----------------------------------------------------------------------------
    //	GetTlv
    //
    //	Description:
    //		This function copies the TLV fields into a newly allocated buffer.
    //
    //	Parameters:
    //		none
    //
    //	Return Value:
    //		byte[] representing all of the TLV data or null if no data exists
    //			in the TLV list.
    //
    //-----
    public byte[] GetTlv()
    {	
        int iTotalSize = GetSize();
        
        if (0 == iTotalSize)
        {
            return null;
        }
        
        byte[] bBuffer = new byte[iTotalSize];
        
        //	Copy the tlvs with each call to GetBuffer().  All tlvs store 
        //  their data in contiguous byte arrays.
        int iOffset = 0;
        Iterator it = m_listTlv.iterator();
        while(it.hasNext()) 
        {
            SingleTLV singleTlv = (SingleTLV)it.next();
            byte[] bSingleTlv = singleTlv.GetBuffer();
            
            if (null != bSingleTlv)
            {
            	System.arraycopy(bSingleTlv, 0, bBuffer, 
            					iOffset, bSingleTlv.length);
            	iOffset += bSingleTlv.length;
            }
            else
            {
                JavaLogger.debuglog("GetTlv singleTlv.GetBuffer return null");
            }
        }
        
        return bBuffer;
    }
    
    /**
     * Set this TLV to the contents of a byte array.
     * This function clears the existing tlv list then extracts
     * the tlv list contents from the bBuffer array.
     * 
     * @param bBuffer byte array to be converted to a tlv list
     * @throws IllegalArgumentException if bBuffer is null.
     */
    public void SetTlv(byte [] bBuffer)
    	throws IllegalArgumentException
    {
    	if (null == bBuffer)
    	{
    		throw(new IllegalArgumentException(
    			"Must not pass byte[] equal to null"));
    	}

    	// Clear the internal list of any existing tlv's.
    	m_listTlv.clear();
    	
    	// create a byte buffer to hand to the Set Buffer function
    	ByteBuffer byteBuf = ByteBuffer.wrap(bBuffer);
    	SingleTLV singleTlv;
    	int iOffset=0;
    	while (iOffset < bBuffer.length)
    	{
    		singleTlv = new SingleTLV();
    		
    		// Create a buffer to hand to the tlv entity
    		byte [] bTemp = new byte[bBuffer.length-iOffset];
    		
    		byteBuf.position(iOffset);
    		byteBuf.get(bTemp, 0, bTemp.length);
    		
    		singleTlv.SetBuffer(bTemp);
    		m_listTlv.add(singleTlv);
    		iOffset += singleTlv.GetSize();
    	}
    }
    
    //---------------------------------------------------------------------------
    //	GetInfoByType
    //
    //	Description:
    //		Obtain the data field for a specific type.
    //
    //	Parameters:
    //		sTlvType = The type of the tlv item looked for.
    //
    //	Return Value:
    //		A copy of the data of the first matching tlv item or null if the
    //			tlv item was not found.
    //
    //-----
    public byte[] GetInfoByType(short sTlvType)
    {
    	// Search through the list for the type declared by sTlvType.
    	Iterator it = m_listTlv.iterator();
        while(it.hasNext()) 
        {
            SingleTLV singleTlv = (SingleTLV)it.next();
            
            if (singleTlv.GetType() == sTlvType)
            {
                if (singleTlv.IsBasicValue())
                {
                	BasicTLV basicTlv = new BasicTLV();
                	singleTlv.GetAttribute(basicTlv);
                	
                	byte[] bBuffer = new byte[TLV.TLV_BASIC_SIZE];
                	ByteBuffer byteBuf = ByteBuffer.wrap(bBuffer);
                	byteBuf.putShort(basicTlv.sValue);
                	
                	return(bBuffer);
                }
        	
                NonBasicTLV nonbasicTlv = new NonBasicTLV();
                singleTlv.GetAttribute(nonbasicTlv);
                
            	return(nonbasicTlv.bValue);
            }
        }
        return null;
    }

    /**
     * Private method to determine the memory storage requirements of a TLV's
     * data.  This data represents all of the tlv tuples in this tlv
     * structure.
     * 
     * @return int the memory size in bytes required to store
     */
    private int GetSize()
    {
    	int iSize = 0;
    	
    	// Iterate through the list calling the getSize method on each tlv.
    	Iterator it = m_listTlv.iterator();
        while(it.hasNext()) 
        {
            SingleTLV singleTlv = (SingleTLV)it.next();
            iSize += singleTlv.GetSize();
        }
        
        return (iSize);
    }
    
    
    /**
     * Data structure to represent a Type-Length-Value tuple.
     */
    private class SingleTLV
    {
        /**
         * Generate the string for a Single TLV attribute.
         * 
         * @return String for a TLV.
         */
        public String toString()
        {
            String strOut = null;

            if (m_bBasicTlv)
            {
                strOut = "Type[" + m_sType + "] " + "Value[" + m_sBasicValue + "]";
            }
            else
            {
                strOut = "Type[" + m_sType + "] " + "Length[" + m_bValue.length + 
                		 "Value[" + new String(m_bValue) + "]";
            }

            return strOut;
        }

        /**
         * Determine if the data associated with this TLV is of the basic
         * form.
         * 
         * @return true if this contains basic TLV data.
         */
        public boolean IsBasicValue()
        {
        	return(m_bBasicTlv);
        }
        
        /**
         * Set basic type tlv attribute.
         * 
         * @param basicTLV pointer to the basic tlv attribute
         * @throws IllegalArgumentException  if basicTLV is null.
         */
        public void SetAttribute(BasicTLV basicTLV) throws IllegalArgumentException
        {  
        	if (null == basicTLV)
        	{
    			throw new IllegalArgumentException(
    			    "BasicTLV must not be null");    		
        	}
        	
        	if (TLV_ATTRIBUTE_FORMAT_BIT == 
        	    (basicTLV.sType & TLV_ATTRIBUTE_FORMAT_BIT))
        	{
                throw new IllegalArgumentException("TLV format bit set");
            	
        	}
        	
        	Clear();
        	
        	m_bBasicTlv = true;
        	m_sType = basicTLV.sType;
        	m_sBasicValue = basicTLV.sValue;
        }
        
        /**
         * Set non basic type tlv attribute.
         * 
         * @param nonbasicTLV pointer to the non basic tlv attribute
         * @throws IllegalArgumentException  if nonbasicTLV is null.
         */
        public void SetAttribute(NonBasicTLV nonbasicTLV) 
    		throws IllegalArgumentException
        {	
        	if (null == nonbasicTLV)
        	{
    			throw new IllegalArgumentException(
    				"NonBasicTLV must not be null");    		
        	}
        	
        	if (TLV_ATTRIBUTE_FORMAT_BIT == 
        	     (nonbasicTLV.sType & TLV_ATTRIBUTE_FORMAT_BIT)) 
        	{
                throw new IllegalArgumentException("TLV format bit set");
            }
        	
        	Clear();
    		
            m_bBasicTlv = false;
            m_sType = nonbasicTLV.sType;
            m_bValue = new byte[nonbasicTLV.bValue.length];
            System.arraycopy(nonbasicTLV.bValue, 0, m_bValue, 
            					0, nonbasicTLV.bValue.length);
        }
        
        /**
         * Get basic type tlv attribute.
         * 
         * @param basicTLV pointer to the basic tlv attribute
         * @throws IllegalArgumentException  if basicTLV is null or this
         * is not a basic tlv.
         */
        public void GetAttribute(BasicTLV basicTLV) 
	    	throws IllegalArgumentException
        {	
        	if(null == basicTLV)
            {
    			throw(new IllegalArgumentException(
    					    "BasicTLV can not be null"));
            }
        	
        	if(false == m_bBasicTlv)
        	{
    			throw(new IllegalArgumentException(
    					    "Not a basic TLV field"));
        	}
    		
        	basicTLV.sType = m_sType;
        	basicTLV.sValue = m_sBasicValue;
        }
        
        /**
         * Get non basic type tlv attribute.
         * 
         * @param nonbasicTlv pointer to the non basic tlv attribute
         * @throws IllegalArgumentException  if nonbasicTlv is null or this
         * is a basic tlv.
         */
        public void GetAttribute(NonBasicTLV nonbasicTlv) 
            throws IllegalArgumentException
        {	
        	if (null == nonbasicTlv)
        	{
    			throw(new IllegalArgumentException(
    			    "NonBasicTLV can not be null"));
        	}
        	
        	if (true == m_bBasicTlv)
        	{
    			throw(new IllegalArgumentException(
    					    "A basic TLV field"));
        	}
    		
            nonbasicTlv.sType = m_sType;
            nonbasicTlv.bValue = new byte[m_bValue.length];
            System.arraycopy(m_bValue, 0, nonbasicTlv.bValue, 
            					0, m_bValue.length);
        }
    	        
        /**
         * Get the byte data the tlv represents.
         * 
         * @return byte array of the tlv data
         */
        public byte[] GetBuffer()
        {
        	byte[] bTlvBuf = new byte[GetSize()];
        	ByteBuffer byteBuf = ByteBuffer.wrap(bTlvBuf);
        	
        	if (m_bBasicTlv)
        	{
        		byteBuf.putShort((short)(m_sType | TLV_ATTRIBUTE_FORMAT_BIT));
        		byteBuf.putShort(m_sBasicValue);
        	}
        	else
        	{
        		byteBuf.putShort(m_sType);
        		byteBuf.putShort((short)m_bValue.length);
        		byteBuf.put(m_bValue);
        	}
        	return(bTlvBuf);
        }
        
        /**
         * Set the tlv type attributes using the data from bTlvBuffer.
         * Destroys any data the original tlv once held.
         * 
         * @param bTlvBuffer byte[] that when processed results in attributes 
         * describing the data to be held by the TLV.
         * @throws IllegalArgumentException if bTlvBuffer is null
         */
        public void SetBuffer(byte [] bTlvBuffer) 
        	throws IllegalArgumentException
        {
        	
        	if (null == bTlvBuffer)
        	{
        		throw(new IllegalArgumentException(
        			"byte[] must not be null"));
        	}
        	
        	ByteBuffer byteBuf = ByteBuffer.wrap(bTlvBuffer);
        	
        	try
        	{
        		short sType = byteBuf.getShort();
        		
        		m_bBasicTlv = (TLV_ATTRIBUTE_FORMAT_BIT == 
        		    (sType & TLV_ATTRIBUTE_FORMAT_BIT));
        		
        		if (m_bBasicTlv)
        		{
        			m_sType = (short)(sType & ~TLV_ATTRIBUTE_FORMAT_BIT);
        			m_sBasicValue = byteBuf.getShort();
        		}
        		else
        		{
        			m_sType = sType;
        			short sLength = byteBuf.getShort();
        			m_bValue = new byte[sLength];
        			byteBuf.get(m_bValue);
        		}
        		
        	}
        	catch(BufferUnderflowException e)
        	{
        		throw(new IllegalArgumentException(
    			"byte[] does not contains a valid TLV stream"));
        	}
        }
        
        /**
         * Access the type attribute
         *
         * @return the type of the tlv.
         */
        public short GetType()
        {
        	return(m_sType);
        }
        
        //	Consts
        
        private static final short TLV_ATTRIBUTE_FORMAT_BIT = 
										(short)0x8000;
        
        // Attributes
        
        /**
         * True if this TLV contains basic type TLV data.
         */
        private boolean m_bBasicTlv = true;
        
        /**
         * The constant used to define the type of Tlv this is.
         */
        private short m_sType = 0;
        
        /**
         * The basic constant embedded in the TLV structure.
         */
        private short m_sBasicValue = 0;
        
        /**
         * The non basic constant embedded in the TLV structure.
         */
        private byte[] m_bValue = null;

        /**
         * Clears the tlv to its initial state before any data is set.
         */
        private void Clear()
        {
        	m_bBasicTlv = true;
        	m_sType = 0;
        	m_sBasicValue = 0;
        	m_bValue = null;
        }

        /**
         * Determines the size of the tlv tuple.  This data is used to allocate
         * storage for marshaling the data.
         * 
         * @return int the memory size in bytes this object requires when 
         * storing its data.
         */
        private int GetSize()
        {
        	// Basic types are four bytes: type and value.  Non basic types
        	// require four bytes for type and length plus the number
        	// required to store the value field. 
        	if (m_bBasicTlv)
        	{
        		return (TLV_BASIC_SIZE * 2);
        	}
        	else
        	{
        		// Double because we store the length in bytes also.
        		return (TLV_BASIC_SIZE * 2 + m_bValue.length);
        	}
        }
    };
};
